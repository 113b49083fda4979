/*
 * Stand-in for the app's hidden-string decoder. The data that decoded the app's strings is not in
 * the project, so nothing is decoded here: decode gives a placeholder made from the id's digits.
 * Only where a caller needs a value of a given form does it give one of that form:
 * - the window service name that SceneFragment casts to WindowManager;
 * - the outline colour (dark) and text colour (light) of UiStepRunnable's stage texts;
 * - Bundle keys: a key that is put and the key that SceneFragment.onCreate reads for it give the
 *   same placeholder. newInstance's key pairs with sceneName's. newInstanceWithLayout's strings
 *   pair in parameter order with sceneName, sceneTag and smallSceneName, its int with layoutType;
 *   SynthPlayer's scene 0 pairs its two strings with sceneName and sceneTag, its int with
 *   layoutType.
 */
package strings;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class StringDecoder {
    private static final Map<Long, String> FORMS = new HashMap<>();

    static {
        FORMS.put(-273582525341355L, Context.WINDOW_SERVICE);
        FORMS.put(-176078177787563L, "#202020");
        FORMS.put(-179338057965227L, "#F5F5F5");
        pair(-274510238277291L, -273780093836971L);
        pair(-274089331482283L, -273780093836971L);
        pair(-274175230828203L, -273814453575339L);
        pair(-273956187496107L, -273913237823147L);
        pair(-274127986187947L, -273689899523755L);
        pair(-274351324487339L, -273780093836971L);
        pair(-274389979193003L, -273814453575339L);
        pair(-274458698669739L, -273689899523755L);
    }

    private static void pair(long putKey, long readKey) {
        FORMS.put(putKey, placeholder(readKey));
    }

    private static String placeholder(long id) {
        return Long.toString(Math.abs(id));
    }

    public static String decode(long id) {
        String form = FORMS.get(id);
        return form != null ? form : placeholder(id);
    }
}
