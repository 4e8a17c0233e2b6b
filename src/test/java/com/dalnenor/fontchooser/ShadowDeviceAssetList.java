package com.dalnenor.fontchooser;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host stand-in, not app code: Robolectric lists the files of the asset sub-folders under their
 * paths ("tf-02/DroidSans.ttf") for list(""), where a device lists each top-level name once
 * ("tf-02"). This shadow makes the host list the asset root as a device does.
 */
@Implements(AssetManager.class)
public class ShadowDeviceAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        // Only the root listing changes; a null result and any sub-folder listing pass through as
        // they are.
        if (names == null || !path.isEmpty()) {
            return names;
        }
        // The set drops repeats and keeps first-seen order, so tf-02/DroidSans.ttf and
        // tf-02/DroidSans-Bold.ttf give one tf-02.
        Set<String> topLevel = new LinkedHashSet<>();
        for (String name : names) {
            // A name with no slash stays whole.
            topLevel.add(name.split("/")[0]);
        }
        return topLevel.toArray(new String[0]);
    }
}
