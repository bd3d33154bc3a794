// Stand-in for React Native (not served by any registry): an application that owns a ReactHost.
package com.facebook.react;

public interface ReactApplication {
  ReactHost getReactHost();
}
