/*
 * Runs a full-screen timed presentation with looping music. onCreate prepares an immersive window
 * and posts two DelayedTask jobs to the main thread, 3 and 8 seconds later. setupScenes must start
 * with initSizes, because every offsetOf call reads the block lengths it stores; it then fills the
 * step, entry, event and marker lists with offsets and finally calls loadMusic. loadMusic reads
 * the raw music resource, checks it against each entry of PARSERS and hands the first parsed Mixer
 * to startPlayback, which feeds the shared SynthPlayer and starts musicThread. stopMusic, called
 * from onPause, stops the player and joins that thread, and onStop ends the process.
 */
package com.fenletor.baseopengl2;

import app.scene.AudioHolder;
import app.scene.DelayedFragmentSwap;
import app.scene.DelayedTask;
import app.scene.Marker;
import app.scene.SceneFragment;
import app.scene.StageEntry;
import app.scene.TimedEvent;
import app.scene.UiVisibilityListener;
import app.scene.ValueCollector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.sound.Mixer;

import bytes.ByteReader;

import app.model.TrackParser;

import com.fenletor.posadas2025.R;

import strings.StringDecoder;

import synth.SynthPlayer;

import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {
   /**
    * Tag passed to Log.e when reading the music resource fails in loadMusic.
    */
   public static final String logTag = StringDecoder.decode(-179097539796651L);
   /**
    * Static list shared by every instance; the static block adds a single TrackParser, and
    * loadMusic checks the buffer once per entry, stopping at the first that yields a track.
    */
   public static final ArrayList<TrackParser> PARSERS = new ArrayList<>();
   public MainActivity instance;
   public LinearLayout coverLayout;
   public ImageView frameImage;
   /**
    * Block lengths summed by offsetOf; this stays null until initSizes runs, so any offsetOf call
    * before setupScenes throws NullPointerException.
    */
   public ArrayList sizes;
   public int sceneCount = 0;
   public Bitmap frameBitmap = null;
   public int currentScene = 0;
   public int stateCode = 0;
   /**
    * This list and the lists below are filled only by setupScenes and are never cleared, so they
    * stay empty before it runs and a second call appends duplicates.
    */
   public final ArrayList stageEntries = new ArrayList<>();
   public final ArrayList stepOrder = new ArrayList<>();
   public final ArrayList effectResetSteps = new ArrayList<>();
   public final ArrayList timedEvents = new ArrayList<>();
   public final ArrayList layoutModes = new ArrayList<>();
   public final ArrayList textLoads = new ArrayList<>();
   public final ArrayList shakeSteps = new ArrayList<>();
   public final int maxSize = 40;
   public int currentStep = 0;
   /**
    * Built with a no-argument AudioHolder; setupScenes replaces its activity with one bound to
    * this activity before loading music.
    */
   public final SynthPlayer player = new SynthPlayer(new AudioHolder());
   /**
    * Set by each startPlayback call and read by stopMusic, so only the most recently started
    * thread is interrupted and joined.
    */
   public Thread musicThread = null;
   public final String mainSceneName = StringDecoder.decode(-280372868636331L);
   public final String smallSceneName = StringDecoder.decode(-259181499997867L);
   public final String scene1Name = StringDecoder.decode(-254860762898091L);
   public final String scene2Name = StringDecoder.decode(-229425966571179L);
   public final String scene3Name = StringDecoder.decode(-225981402799787L);
   public final String scene4Name = StringDecoder.decode(-228180426055339L);
   public final String scene5Name = StringDecoder.decode(-202754219663019L);
   public final String scene6Name = StringDecoder.decode(-207178035977899L);
   public final String scene7Name = StringDecoder.decode(-185080429239979L);
   static {
      PARSERS.add(new TrackParser());
   }
   public final void showFragment(SceneFragment fragment) {
      // runOnUiThread runs the swap at once when called on the main thread and otherwise posts it
      // there, so callers on any thread may use this.
      this.runOnUiThread(new DelayedFragmentSwap(this, fragment));
   }

   // Sum of the sizes of the first count entries, plus extra
   public final int offsetOf(int count, int extra) {
      int total = 0;
      // With the lengths from initSizes, offsetOf(2, 3) = 4 + 5 + 3 = 12. count must not exceed
      // the 50 entries of sizes, or get throws IndexOutOfBoundsException.
      for (int index = 0; index < count; index++) {
         total += (Integer)this.sizes.get(index);
      }

      // With count 0 the loop adds nothing, so offsetOf(0, n) is just n.
      return total + extra;
   }

   /**
    * Builds one composite frame from up to four copies of the cubo drawable, each copy's top-left
    * corner placed at the matching point.
    */
   public final Bitmap createFrameBitmap(Point first, Point second, Point third, Point fourth) {
      Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cubo);
      Bitmap tile = bitmap;
      Paint paint;
      // The image is scaled only when its size differs, so a 600 by 600 resource is used as
      // decoded; a null decode skips this check and leaves tile null.
      if (bitmap != null && (bitmap.getWidth() != 600 || bitmap.getHeight() != 600)) {
         tile = Bitmap.createScaledBitmap(bitmap, 600, 600, true);
      }
      // The canvas is two tiles wide, 1200 pixels, but only 540 tall, so a tile drawn at y = 0
      // loses its lowest 60 rows.
      bitmap = Bitmap.createBitmap(2 * 600, 540, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      paint = new Paint();
      // Opaque white: the tiles are drawn fully opaque.
      paint.setColor(Color.WHITE);
      // Null points are skipped, so any subset of the four tiles can be drawn; later tiles cover
      // earlier ones where they overlap.
      if (first != null) {
         canvas.drawBitmap(tile, first.x, first.y, paint);
      }

      if (second != null) {
         canvas.drawBitmap(tile, second.x, second.y, paint);
      }

      if (third != null) {
         canvas.drawBitmap(tile, third.x, third.y, paint);
      }

      if (fourth != null) {
         canvas.drawBitmap(tile, fourth.x, fourth.y, paint);
      }

      return bitmap;
   }

   /**
    * Stores the 50 block lengths in order, replacing any earlier list. Running sums: the first 6
    * add up to 58, the first 10 to 66 and the first 46 to 181.
    */
   public final void initSizes() {
      this.sizes = new ArrayList();
      this.sizes.add(4);
      this.sizes.add(5);
      this.sizes.add(13);
      this.sizes.add(12);
      this.sizes.add(12);
      this.sizes.add(12);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(4);
      this.sizes.add(4);
      this.sizes.add(4);
      this.sizes.add(4);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(6);
      this.sizes.add(6);
      this.sizes.add(6);
      this.sizes.add(4);
      this.sizes.add(13);
      this.sizes.add(12);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(2);
      this.sizes.add(7);
      this.sizes.add(4);
      this.sizes.add(4);
      this.sizes.add(4);
   }

   public final void setupScenes() {
      // Must come first: every offsetOf call below reads sizes.
      this.initSizes();
      ArrayList list = this.stepOrder;
      // Each call passes this activity, two ints and the list being filled to
      // ValueCollector.addValueAt; reassigning list between groups decides which field receives
      // the calls that follow.
      ValueCollector.addValueAt(this, 0, 2, list);
      ValueCollector.addValueAt(this, 5, 3, list);
      ValueCollector.addValueAt(this, 13, 1, list);
      ValueCollector.addValueAt(this, 21, 2, list);
      ValueCollector.addValueAt(this, 29, 1, list);
      ValueCollector.addValueAt(this, 33, 2, list);
      ValueCollector.addValueAt(this, 41, 2, list);
      ValueCollector.addValueAt(this, 49, 2, list);
      list = this.effectResetSteps;
      ValueCollector.addValueAt(this, 3, 1, list);
      ValueCollector.addValueAt(this, 4, 1, list);
      ValueCollector.addValueAt(this, 5, 1, list);
      ValueCollector.addValueAt(this, 6, 2, list);
      ValueCollector.addValueAt(this, 7, 1, list);
      ValueCollector.addValueAt(this, 7, 2, list);
      ValueCollector.addValueAt(this, 8, 1, list);
      ValueCollector.addValueAt(this, 8, 2, list);
      ValueCollector.addValueAt(this, 9, 1, list);
      ValueCollector.addValueAt(this, 9, 2, list);
      ValueCollector.addValueAt(this, 10, 1, list);
      ValueCollector.addValueAt(this, 10, 2, list);
      ValueCollector.addValueAt(this, 11, 1, list);
      ValueCollector.addValueAt(this, 11, 2, list);
      ValueCollector.addValueAt(this, 12, 1, list);
      ValueCollector.addValueAt(this, 12, 2, list);
      ValueCollector.addValueAt(this, 13, 1, list);
      ValueCollector.addValueAt(this, 13, 2, list);
      ValueCollector.addValueAt(this, 14, 2, list);
      ValueCollector.addValueAt(this, 15, 1, list);
      ValueCollector.addValueAt(this, 15, 2, list);
      ValueCollector.addValueAt(this, 16, 1, list);
      ValueCollector.addValueAt(this, 16, 2, list);
      ValueCollector.addValueAt(this, 17, 1, list);
      ValueCollector.addValueAt(this, 17, 2, list);
      ValueCollector.addValueAt(this, 18, 1, list);
      ValueCollector.addValueAt(this, 18, 2, list);
      ValueCollector.addValueAt(this, 19, 1, list);
      ValueCollector.addValueAt(this, 19, 2, list);
      ValueCollector.addValueAt(this, 20, 1, list);
      ValueCollector.addValueAt(this, 20, 2, list);
      ValueCollector.addValueAt(this, 21, 1, list);
      ValueCollector.addValueAt(this, 21, 2, list);
      ValueCollector.addValueAt(this, 23, 1, list);
      ValueCollector.addValueAt(this, 24, 1, list);
      ValueCollector.addValueAt(this, 25, 1, list);
      ValueCollector.addValueAt(this, 26, 1, list);
      ValueCollector.addValueAt(this, 26, 2, list);
      ValueCollector.addValueAt(this, 27, 1, list);
      ValueCollector.addValueAt(this, 27, 2, list);
      ValueCollector.addValueAt(this, 28, 1, list);
      ValueCollector.addValueAt(this, 28, 2, list);
      ValueCollector.addValueAt(this, 29, 1, list);
      ValueCollector.addValueAt(this, 29, 2, list);
      ValueCollector.addValueAt(this, 31, 1, list);
      ValueCollector.addValueAt(this, 32, 1, list);
      ValueCollector.addValueAt(this, 33, 1, list);
      ValueCollector.addValueAt(this, 34, 7, list);
      ValueCollector.addValueAt(this, 35, 1, list);
      ValueCollector.addValueAt(this, 35, 6, list);
      ValueCollector.addValueAt(this, 36, 1, list);
      ValueCollector.addValueAt(this, 36, 2, list);
      ValueCollector.addValueAt(this, 37, 1, list);
      ValueCollector.addValueAt(this, 37, 2, list);
      ValueCollector.addValueAt(this, 38, 1, list);
      ValueCollector.addValueAt(this, 38, 2, list);
      ValueCollector.addValueAt(this, 39, 1, list);
      ValueCollector.addValueAt(this, 39, 2, list);
      ValueCollector.addValueAt(this, 40, 1, list);
      ValueCollector.addValueAt(this, 40, 2, list);
      ValueCollector.addValueAt(this, 41, 1, list);
      ValueCollector.addValueAt(this, 41, 2, list);
      ValueCollector.addValueAt(this, 43, 1, list);
      ValueCollector.addValueAt(this, 43, 2, list);
      ValueCollector.addValueAt(this, 44, 1, list);
      ValueCollector.addValueAt(this, 44, 2, list);
      ValueCollector.addValueAt(this, 45, 1, list);
      ValueCollector.addValueAt(this, 45, 2, list);
      // Offsets are not unique here: two entries share offsetOf(26, 1) = 106 + 1 = 107, and
      // offsetOf(31, 1) = 121 is used twice in the block-31 group.
      list = this.stageEntries;
      list.add(new StageEntry(this, this.offsetOf(1, 1), StringDecoder.decode(-191905132273323L), 10, 12, false, 110));
      list.add(new StageEntry(this, this.offsetOf(1, 2), StringDecoder.decode(-191956671880875L), 10, 32, false, 110));
      list.add(new StageEntry(this, this.offsetOf(1, 3), StringDecoder.decode(-191733333581483L), 10, 62, false, 110));
      // The two-argument entries fall where the next block ends: offsetOf(1, 5) = 4 + 5 = 9 equals
      // offsetOf(2, 0), and offsetOf(2, 13) = 22 equals offsetOf(3, 0).
      list.add(new StageEntry(this, this.offsetOf(1, 5)));
      list.add(new StageEntry(this, this.offsetOf(2, 2), StringDecoder.decode(-191784873189035L), 25, -1, false, 140));
      list.add(new StageEntry(this, this.offsetOf(2, 3), StringDecoder.decode(-191802053058219L), 40, -1, false, 150));
      list.add(new StageEntry(this, this.offsetOf(2, 4), StringDecoder.decode(-191845002731179L), 70, 3, false, 120));
      list.add(new StageEntry(this, this.offsetOf(2, 5), StringDecoder.decode(-191604484562603L), 10, 19, false, 120));
      list.add(new StageEntry(this, this.offsetOf(2, 6), StringDecoder.decode(-191613074497195L), 40, 27, false, 100));
      list.add(new StageEntry(this, this.offsetOf(2, 7), StringDecoder.decode(-191673204039339L), 72, 29, false, 90));
      list.add(new StageEntry(this, this.offsetOf(2, 8), StringDecoder.decode(-191703268810411L), 20, 40, false, 100));
      list.add(new StageEntry(this, this.offsetOf(2, 9), StringDecoder.decode(-191716153712299L), 40, 44, false, 160));
      list.add(new StageEntry(this, this.offsetOf(2, 10), StringDecoder.decode(-191454160707243L), 20, 57, false, 120));
      list.add(new StageEntry(this, this.offsetOf(2, 11), StringDecoder.decode(-191497110380203L), 65, 59, false, 100));
      list.add(new StageEntry(this, this.offsetOf(2, 12), StringDecoder.decode(-191527175151275L), 30, 76, false, 120));
      list.add(new StageEntry(this, this.offsetOf(2, 13)));
      list.add(new StageEntry(this, this.offsetOf(3, 2), StringDecoder.decode(-191583009726123L), 20, -2, false, 100));
      list.add(new StageEntry(this, this.offsetOf(3, 3), StringDecoder.decode(-191363966394027L), 65, -1, false, 120));
      list.add(new StageEntry(this, this.offsetOf(3, 4), StringDecoder.decode(-191376851295915L), 25, 18, false, 120));
      list.add(new StageEntry(this, this.offsetOf(3, 5), StringDecoder.decode(-191402621099691L), 66, 16, false, 160));
      list.add(new StageEntry(this, this.offsetOf(3, 6), StringDecoder.decode(-191441275805355L), 20, 38, false, 130));
      list.add(new StageEntry(this, this.offsetOf(3, 7), StringDecoder.decode(-178006618103467L), 55, 44, false, 100));
      list.add(new StageEntry(this, this.offsetOf(3, 8), StringDecoder.decode(-178040977841835L), 20, 58, false, 120));
      list.add(new StageEntry(this, this.offsetOf(3, 9), StringDecoder.decode(-178053862743723L), 40, 59, false, 120));
      list.add(new StageEntry(this, this.offsetOf(3, 10), StringDecoder.decode(-178096812416683L), 70, 60, false, 120));
      list.add(new StageEntry(this, this.offsetOf(3, 11), StringDecoder.decode(-177860589215403L), 45, 81, false, 100));
      list.add(new StageEntry(this, this.offsetOf(3, 12)));
      list.add(new StageEntry(this, this.offsetOf(4, 2), StringDecoder.decode(-177903538888363L), 60, -2, false, 150));
      list.add(new StageEntry(this, this.offsetOf(4, 3), StringDecoder.decode(-177946488561323L), 10, 13, false, 140));
      list.add(new StageEntry(this, this.offsetOf(4, 4), StringDecoder.decode(-177959373463211L), 35, 15, false, 140));
      list.add(new StageEntry(this, this.offsetOf(4, 5), StringDecoder.decode(-177967963397803L), 65, 23, false, 100));
      list.add(new StageEntry(this, this.offsetOf(4, 6), StringDecoder.decode(-177753215033003L), 10, 35, false, 120));
      list.add(new StageEntry(this, this.offsetOf(4, 7), StringDecoder.decode(-177766099934891L), 35, 41, false, 100));
      list.add(new StageEntry(this, this.offsetOf(4, 8), StringDecoder.decode(-177817639542443L), 80, 39, false, 130));
      list.add(new StageEntry(this, this.offsetOf(4, 9), StringDecoder.decode(-177585711308459L), 13, 52, false, 150));
      list.add(new StageEntry(this, this.offsetOf(4, 10), StringDecoder.decode(-177602891177643L), 30, 58, false, 100));
      list.add(new StageEntry(this, this.offsetOf(4, 11), StringDecoder.decode(-177650135817899L), 60, 75, false, 130));
      list.add(new StageEntry(this, this.offsetOf(4, 12)));
      list.add(new StageEntry(this, this.offsetOf(6, 2), StringDecoder.decode(-177680200588971L), 2, -3, false, 190));
      list.add(new StageEntry(this, this.offsetOf(7, 1), StringDecoder.decode(-177448272354987L), 2, 25, false, 190));
      list.add(new StageEntry(this, this.offsetOf(7, 2), StringDecoder.decode(-177456862289579L), 2, 52, false, 190));
      list.add(new StageEntry(this, this.offsetOf(8, 1), StringDecoder.decode(-177499811962539L), 53, 64, false, 180));
      // This constructor form takes an int and a second decoded string in place of the boolean.
      // Every use of it follows an entry at the preceding offset that has the same two leading
      // ints, here 53 and 64.
      list.add(new StageEntry(this, this.offsetOf(8, 2), StringDecoder.decode(-177508401897131L), 53, 64, 180, StringDecoder.decode(-177521286799019L)));
      list.add(new StageEntry(this, this.offsetOf(23, 1), StringDecoder.decode(-177538466668203L), 2, 75, false, 130));
      list.add(new StageEntry(this, this.offsetOf(24, 1), StringDecoder.decode(-177310833401515L), 2, 75, 130, StringDecoder.decode(-177345193139883L)));
      list.add(new StageEntry(this, this.offsetOf(25, 1), StringDecoder.decode(-177332308237995L), 81, -1, false, 130));
      // These twelve entries are the only ones in the list whose boolean is true. They cover six
      // offsets in blocks 26 to 28, with two entries at each offset.
      list.add(new StageEntry(this, this.offsetOf(26, 1), StringDecoder.decode(-177379552878251L), 13, 6, true, 110));
      list.add(new StageEntry(this, this.offsetOf(26, 1), StringDecoder.decode(-177186279349931L), 50, 43, true, 120));
      list.add(new StageEntry(this, this.offsetOf(26, 2), StringDecoder.decode(-177212049153707L), 13, 6, true, 110));
      list.add(new StageEntry(this, this.offsetOf(26, 2), StringDecoder.decode(-177035955494571L), 40, 43, true, 120));
      list.add(new StageEntry(this, this.offsetOf(27, 1), StringDecoder.decode(-177057430331051L), 15, 6, true, 120));
      list.add(new StageEntry(this, this.offsetOf(27, 1), StringDecoder.decode(-177117559873195L), 50, 43, true, 130));
      list.add(new StageEntry(this, this.offsetOf(27, 2), StringDecoder.decode(-177156214578859L), 13, 6, true, 110));
      list.add(new StageEntry(this, this.offsetOf(27, 2), StringDecoder.decode(-176919991377579L), 40, 43, true, 120));
      list.add(new StageEntry(this, this.offsetOf(28, 1), StringDecoder.decode(-176954351115947L), 13, 6, true, 120));
      list.add(new StageEntry(this, this.offsetOf(28, 1), StringDecoder.decode(-177005890723499L), 50, 43, true, 130));
      list.add(new StageEntry(this, this.offsetOf(28, 2), StringDecoder.decode(-176765372554923L), 15, 6, true, 120));
      list.add(new StageEntry(this, this.offsetOf(28, 2), StringDecoder.decode(-176799732293291L), 50, 43, true, 130));
      // The extra values go past block 30's length of 6: offsetOf(30, 4) = 114 + 4 = 118.
      list.add(new StageEntry(this, this.offsetOf(30, 4), StringDecoder.decode(-176838386998955L), 1, 0, false, 110));
      list.add(new StageEntry(this, this.offsetOf(30, 5), StringDecoder.decode(-176881336671915L), 1, 16, false, 110));
      list.add(new StageEntry(this, this.offsetOf(30, 6), StringDecoder.decode(-176615048699563L), 1, 32, false, 110));
      list.add(new StageEntry(this, this.offsetOf(31, 1), StringDecoder.decode(-176627933601451L), 1, 67, false, 180));
      list.add(new StageEntry(this, this.offsetOf(31, 2), StringDecoder.decode(-176645113470635L), 10, 69, false, 150));
      list.add(new StageEntry(this, this.offsetOf(31, 3), StringDecoder.decode(-176662293339819L), 18, 67, false, 170));
      list.add(new StageEntry(this, this.offsetOf(31, 4), StringDecoder.decode(-176679473209003L), 26, 69, false, 150));
      list.add(new StageEntry(this, this.offsetOf(31, 5), StringDecoder.decode(-176696653078187L), 33, 70, false, 170));
      list.add(new StageEntry(this, this.offsetOf(31, 1), StringDecoder.decode(-176713832947371L), 62, 67, false, 180));
      list.add(new StageEntry(this, this.offsetOf(31, 2), StringDecoder.decode(-176731012816555L), 71, 69, false, 150));
      list.add(new StageEntry(this, this.offsetOf(31, 3), StringDecoder.decode(-176473314778795L), 79, 67, false, 170));
      list.add(new StageEntry(this, this.offsetOf(31, 4), StringDecoder.decode(-176490494647979L), 85, 71, false, 170));
      list.add(new StageEntry(this, this.offsetOf(46, 1), StringDecoder.decode(-176507674517163L), 2, 0, false, 100));
      list.add(new StageEntry(this, this.offsetOf(46, 2), StringDecoder.decode(-176542034255531L), 2, 0, 100, StringDecoder.decode(-176580688961195L)));
      list.add(new StageEntry(this, this.offsetOf(46, 3), StringDecoder.decode(-176348760727211L), 2, 20, false, 100));
      list.add(new StageEntry(this, this.offsetOf(46, 4), StringDecoder.decode(-176383120465579L), 2, 20, 100, StringDecoder.decode(-176387415432875L)));
      list.add(new StageEntry(this, this.offsetOf(46, 5), StringDecoder.decode(-176434660073131L), 69, 52, false, 100));
      list.add(new StageEntry(this, this.offsetOf(46, 6), StringDecoder.decode(-176443250007723L), 69, 67, false, 90));
      list.add(new StageEntry(this, this.offsetOf(46, 7), StringDecoder.decode(-176207026806443L), 69, 82, false, 80));
      // Two events at offsetOf(10, 1) = 66 + 1 = 67 and offsetOf(38, 1) = 165 + 1 = 166, each
      // paired with its float value.
      this.timedEvents.add(new TimedEvent(this.offsetOf(10, 1), 5.35F));
      this.timedEvents.add(new TimedEvent(this.offsetOf(38, 1), 5.5F));
      list = this.layoutModes;
      // Each marker pairs an offset with a small int. The values rise 1, 2, 3 over blocks 16 to 20
      // and fall 3, 2, 1 over blocks 36 to 40. The first offset is offsetOf(16, 1) = 78 + 1 = 79.
      list.add(new Marker(this.offsetOf(16, 1), 1));
      list.add(new Marker(this.offsetOf(18, 1), 2));
      list.add(new Marker(this.offsetOf(20, 1), 3));
      list.add(new Marker(this.offsetOf(36, 1), 3));
      list.add(new Marker(this.offsetOf(38, 1), 2));
      list.add(new Marker(this.offsetOf(40, 1), 1));
      list.add(new Marker(this.offsetOf(42, 1), 0));
      list.add(new Marker(this.offsetOf(43, 1), 2));
      list.add(new Marker(this.offsetOf(44, 1), 1));
      // The single marker sits at offsetOf(45, 1) = 179 + 1 = 180.
      this.textLoads.add(new Marker(this.offsetOf(45, 1), 0));
      list = this.shakeSteps;
      ValueCollector.addValueAt(this, 6, 2, list);
      ValueCollector.addValueAt(this, 7, 1, list);
      ValueCollector.addValueAt(this, 7, 2, list);
      ValueCollector.addValueAt(this, 8, 1, list);
      ValueCollector.addValueAt(this, 8, 2, list);
      ValueCollector.addValueAt(this, 9, 1, list);
      ValueCollector.addValueAt(this, 10, 1, list);
      ValueCollector.addValueAt(this, 16, 1, list);
      ValueCollector.addValueAt(this, 17, 1, list);
      ValueCollector.addValueAt(this, 18, 1, list);
      ValueCollector.addValueAt(this, 19, 1, list);
      ValueCollector.addValueAt(this, 20, 1, list);
      ValueCollector.addValueAt(this, 26, 1, list);
      ValueCollector.addValueAt(this, 26, 2, list);
      ValueCollector.addValueAt(this, 27, 1, list);
      ValueCollector.addValueAt(this, 27, 2, list);
      ValueCollector.addValueAt(this, 28, 1, list);
      ValueCollector.addValueAt(this, 28, 2, list);
      ValueCollector.addValueAt(this, 36, 1, list);
      ValueCollector.addValueAt(this, 37, 1, list);
      ValueCollector.addValueAt(this, 38, 1, list);
      ValueCollector.addValueAt(this, 39, 1, list);
      ValueCollector.addValueAt(this, 40, 1, list);
      ValueCollector.addValueAt(this, 42, 1, list);
      ValueCollector.addValueAt(this, 43, 1, list);
      ValueCollector.addValueAt(this, 44, 1, list);
      // This entry is added directly as an Integer, without ValueCollector, at the same offset 180
      // as the textLoads marker.
      list.add(this.offsetOf(45, 1));
      // This must precede loadMusic, which calls stopTrack on the player and may start playback on
      // it.
      this.player.activity = new AudioHolder(this);
      this.loadMusic();
   }

   public final void stopMusic() {
      if (player != null) {
         // The track is stopped before the thread is touched.
         player.stopTrack();
      }

      try {
         // join blocks the caller until the thread ends. If the waiting thread is interrupted, the
         // exception ends the wait and is swallowed, and the method returns anyway.
         if (this.musicThread != null && this.musicThread.isAlive()) {
            this.musicThread.interrupt();
            this.musicThread.join();
         }
      } catch (InterruptedException ex) {

      }
   }

   public final void loadMusic() {
      // Anything already playing is stopped before the resource is read.
      player.stopTrack();

      try {
         InputStream inputStream = getResources().openRawResource(R.raw.music);
         // available() sets the buffer size, and the whole resource is read in one call.
         int size = inputStream.available();
         byte[] buffer = new byte[size];

         try {
            // A short read abandons loading without playing anything.
            if (inputStream.read(buffer) != size) {
               inputStream.close();
               return;
            }
            inputStream.close();
         } catch (Exception ex) {
            Log.e(logTag, ex.getMessage(), ex);
            return;
         }

         for (TrackParser parser : PARSERS) {
            // Look for a format signature 1080 bytes into the data
            ByteReader reader = new ByteReader(buffer);
            reader.pos = 1080;
            // && binds tighter than ||, so an entry is skipped when fewer than 4 bytes remain, or
            // when both the 4-character tag lookup and detectFormat return null. detectFormat runs
            // only after the tag lookup fails.
            if (reader.remaining() < 4 || TrackParser.formatForTag(reader.readString(4)) == null && TrackParser.detectFormat(reader) == null) {
               continue;
            }
            // parse receives the whole buffer rather than the reader, so the reader position
            // matters only for the check above.
            Mixer track = TrackParser.parse(buffer);
            if (track == null) {
               continue;
            }
            // The first parser that yields a track starts playback and ends the method. If none
            // does, nothing plays and nothing is logged.
            this.startPlayback(track);
            return;
         }
      } catch (Exception ex) {
         // Failures opening the resource or parsing are printed here and not rethrown.
         ex.printStackTrace();
      }
   }

   /**
    * Locks the activity, then the player, so song setup cannot interleave with another thread
    * holding the player's lock.
    */
   public final synchronized void startPlayback(Mixer track) {
      synchronized (player) {
         // Only an idle player takes the new song, is reset and starts its AudioTrack. A player
         // that is already playing keeps its current song, and the passed track goes unused.
         if (!player.playing) {
            player.song = track;
            player.reset();
            ((AudioTrack) player.audioTrack.holder).play();
            player.playing = true;
         }
      }

      // A new music thread is started even when the player was already playing.
      this.musicThread = new Thread(new DelayedTask(this, 2));
      // The thread runs DelayedTask with code 2 at maximum priority; its reference is kept so
      // stopMusic can interrupt and join it.
      this.musicThread.setPriority(Thread.MAX_PRIORITY);
      this.musicThread.start();
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A window feature must be requested before setContentView, so this stays above it.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // The value appears both as the flags and as the mask, so only that bit changes.
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // The screen stays on while this window is visible.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      this.setContentView(R.layout.activity_main);
      this.instance = this;
      // These flags hide the status and navigation bars while laying content out behind them.
      // Sticky immersive mode lets a swipe show the bars briefly without clearing the flags.
      int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

      this.getWindow().getDecorView().setSystemUiVisibility(uiFlags);

      View decorView = this.getWindow().getDecorView();
      // The listener receives any later change to these visibility flags on the decor view.
      decorView.setOnSystemUiVisibilityChangeListener(new UiVisibilityListener(decorView));

      // LayoutTapa must exist in activity_main; otherwise findViewById returns null and the
      // setAlpha call below throws.
      this.coverLayout = this.findViewById(R.id.LayoutTapa);
      // The cover starts fully visible. The delayed tasks that follow are posted to the
      // handler of the thread running onCreate, which is the main thread.
      this.coverLayout.setAlpha(1.0F);
      (new Handler()).postDelayed(new DelayedTask(this, 3), 3000L);
      (new Handler()).postDelayed(new DelayedTask(this, 4), 8000L);
   }

   @Override
   public final void onPause() {
      super.onPause();
      // Music stops on every pause, and onResume does nothing to start it again.
      this.stopMusic();
   }

   @Override
   public final void onResume() {
      super.onResume();
   }

   @Override
   public final void onStop() {
      super.onStop();
      // The process ends whenever the activity stops. Any later launch therefore starts a new
      // process, with fresh static state and a new onCreate.
      System.gc();
      System.exit(0);
      android.os.Process.killProcess(android.os.Process.myPid());
   }
}
