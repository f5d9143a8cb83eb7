package scratchviews;

import android.location.Address;
import android.location.Geocoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeoScratchTest {
    @Test
    public void t() throws Exception {
        Geocoder g = new Geocoder(RuntimeEnvironment.getApplication());
        Address a = new Address(Locale.US); a.setLocality("Madrid"); a.setLatitude(40); a.setLongitude(-3);
        shadowOf(g).setFromLocation(Collections.singletonList(a));
        long t = System.currentTimeMillis();
        try { System.out.println("NAME " + g.getFromLocationName("Madrid", 5)); } catch (Throwable e) { e.printStackTrace(System.out); }
        System.out.println("took " + (System.currentTimeMillis() - t));
        System.out.println("LOC " + g.getFromLocation(40, -3, 1));
    }
}
