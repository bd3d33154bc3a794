/*
 * Supplies two native modules and no view managers. The order matters: MediaTest casts element 0
 * to OcvImageProcessModule and element 1 to AlbumModule.
 */
package reader;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obvetro.modules.AlbumModule;
import com.obvetro.util.opencv.OcvImageProcessModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Registers the document scanner's image processing and album modules. */
public class NativeScannerPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new OcvImageProcessModule(reactContext), new AlbumModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
