/*
 * Supplies EventBus with a prebuilt table of which subscriber classes have which handler methods,
 * so registration can read method names, event types and delivery options from a map instead of
 * scanning classes. The static block fills the map once when the class loads, putIndex keys each
 * entry by its subscriber class, and getSubscriberInfo answers the library's lookups from that
 * map. Each entry names its handler method by a string, so that string has to match the method
 * declared in that activity or fragment exactly.
 */
package com.vn.solnotro.vtools.Event;

import com.vn.solnotro.vtools.Activity_Exif;
import com.vn.solnotro.vtools.Activity_Input;
import com.vn.solnotro.vtools.Activity_Main;
import com.vn.solnotro.vtools.Activity_Manual;
import com.vn.solnotro.vtools.Activity_Photo;
import com.vn.solnotro.vtools.Activity_Survey;
import com.vn.solnotro.vtools.Fragment.Projections;
import com.vn.solnotro.vtools.Utility.Message.FirmsBus;
import com.vn.solnotro.vtools.Utility.Message.GeoInputBus;
import com.vn.solnotro.vtools.Utility.Message.GeoOutputBus;
import com.vn.solnotro.vtools.Utility.Message.GeoWaypointBus;
import com.vn.solnotro.vtools.Utility.Message.LatLngsBus;
import com.vn.solnotro.vtools.Utility.Message.LocationServiceBus;
import com.vn.solnotro.vtools.Utility.Message.LocationTrackBus;
import com.vn.solnotro.vtools.Utility.Message.NetworkServiceBus;
import com.vn.solnotro.vtools.Utility.Message.PhotoInputBus;
import com.vn.solnotro.vtools.Utility.Message.PhotoOutputBus;
import com.vn.solnotro.vtools.Utility.Message.ProjCustomBus;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class AppBusIndex  implements SubscriberInfoIndex {
  /**
   * Written only during class initialisation and only read afterwards.
   */
  private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

  static {
    SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

    // The true flag lets the library also check the subscriber's superclasses; each method entry
    // gives name, event type, main-thread delivery, priority 0 and sticky true, so a handler
    // registered after a matching sticky post still gets the last such event.
    putIndex(new SimpleSubscriberInfo(Activity_Exif.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onPhotoOutputBus", PhotoOutputBus.class, ThreadMode.MAIN, 0, true),
    }));

    putIndex(new SimpleSubscriberInfo(Activity_Manual.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onLatLngsBusBus", LatLngsBus.class, ThreadMode.MAIN, 0, true),
    }));

    putIndex(new SimpleSubscriberInfo(Activity_Main.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onNetworkServiceBus", NetworkServiceBus.class, ThreadMode.MAIN, 0, true),
        new SubscriberMethodInfo("onLocationServiceBus", LocationServiceBus.class, ThreadMode.MAIN, 0, true),
        new SubscriberMethodInfo("onGeoWaypointBus", GeoWaypointBus.class, ThreadMode.MAIN, 0, true),
        new SubscriberMethodInfo("onGeoOutputBus", GeoOutputBus.class, ThreadMode.MAIN, 0, true),
        new SubscriberMethodInfo("onFirmsBus", FirmsBus.class, ThreadMode.MAIN, 0, true),
    }));

    putIndex(new SimpleSubscriberInfo(Activity_Input.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onGeoInputBus", GeoInputBus.class, ThreadMode.MAIN, 0, true),
        new SubscriberMethodInfo("onPhotoOutputBus", PhotoOutputBus.class, ThreadMode.MAIN, 0, true),
    }));

    putIndex(new SimpleSubscriberInfo(Activity_Survey.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onPhotoOutputBus", PhotoOutputBus.class, ThreadMode.MAIN, 0, true),
        new SubscriberMethodInfo("onLocationBus", LocationTrackBus.class),
    }));

    putIndex(new SimpleSubscriberInfo(Activity_Photo.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onPhotoInputBus", PhotoInputBus.class, ThreadMode.MAIN, 0, true),
    }));

    putIndex(new SimpleSubscriberInfo(Projections.class, true, new SubscriberMethodInfo[] {
        new SubscriberMethodInfo("onProjCustomBus", ProjCustomBus.class, ThreadMode.MAIN, 0, true),
    }));

  }

  private static void putIndex(SubscriberInfo info) {
    // A second entry for the same class would replace the first.
    SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
  }

  @Override
  public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
    // Lookup is by exact class, and a class with no entry gets null, meaning this index holds
    // nothing for it.
    SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
    if (info != null) {
      return info;
    } else {
      return null;
    }
  }
}
