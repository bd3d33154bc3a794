// Stand-in for React Native (not served by any registry).
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReactProp {
  String name();

  float defaultFloat() default 0f;

  int defaultInt() default 0;
}
