package reactmodule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The name under which JavaScript reaches a native module. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactModuleName {
    String name();
}
