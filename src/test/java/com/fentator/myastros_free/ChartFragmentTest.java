package com.fentator.myastros_free;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fentator.myastros_free.model.ChartSpec;
import com.fentator.myastros_free.model.chart.ChartDrawerTest;
import com.fentator.myastros_free.view.ChartView;

import co.com.fentator.commons.bootstrap.DefaultStartupInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartFragmentTest {

  @Test
  public void showsTheChartAtTwiceTheViewSize() {
    new DefaultStartupInitializer(RuntimeEnvironment.getApplication()).initialize();
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    ChartFragment fragment = new ChartFragment();
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    shadowOf(Looper.getMainLooper()).idle();

    fragment.setChart(ChartSpec.create(ChartSpec.ChartType.NATAL,
        ChartDrawerTest.person("Ana Gomez", 1985, 6, 15, 17), null), ChartView.ChartMode.ENERGIES);
    ChartView view = (ChartView) fragment.getView().findViewById(R.id.chart_view);
    assertNotNull(view.getLastBitmap());
    assertEquals(2 * view.getWidth(), view.getLastBitmap().getWidth());
    fragment.setVisible(false);
    assertEquals(View.GONE, fragment.getView().getVisibility());
  }
}
