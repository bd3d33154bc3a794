/*
 * Gives React Native one native module, a MuPdfModule on the given context, and no view managers.
 * MediaTest takes that module as element 0.
 */
package reader;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obvetro.modules.MuPdfModule;

import java.util.Collections;
import java.util.List;

/** Registers the PDF reader module. */
public class NativeReaderPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new MuPdfModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
