/*
 * Lets a Robolectric test replace AssetManager.open per name: names in OVERRIDES are answered from
 * the map, and any other name falls through to the real method.
 */
package ru.cymeno.marikamera;

import android.content.res.AssetManager;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Assets as a test sets them: a name mapped to its content, or to null for a missing asset. */
@Implements(AssetManager.class)
public class TestAssets extends ShadowArscAssetManager14 {
    /**
     * Static, so one map serves every AssetManager; nothing here clears it, so entries stay for
     * later tests in the same JVM.
     */
    public static final Map<String, String> OVERRIDES = new HashMap<>();

    @RealObject private AssetManager real;

    @Implementation
    protected InputStream open(String fileName, int accessMode) throws IOException {
        if (!OVERRIDES.containsKey(fileName)) {
            // Bypasses this shadow to run the real open, so unlisted names behave as if no
            // override existed.
            return Shadow.directlyOn(real, AssetManager.class, "open",
                ClassParameter.from(String.class, fileName), ClassParameter.from(int.class, accessMode));
        }
        String s = OVERRIDES.get(fileName);
        if (s == null) throw new FileNotFoundException(fileName);
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
