package com.evdavio.authenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the app as a phone with a secure screen lock would, and prints its screens. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test public void start() {
    MainActivity activity = Phone.launch(true).get();
    System.out.println("== Lock screen ==\n" + Phone.screen(activity));
    Phone.approve();
    System.out.println("== Home screen ==\n" + Phone.screen(activity));
  }
}
