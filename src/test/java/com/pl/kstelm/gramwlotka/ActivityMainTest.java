package com.pl.kstelm.gramwlotka;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Test
    public void startShowsWelcomeScreenWithItsEightButtons() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        int[] buttons = {R.id.btn_komunikaty, R.id.btn_nowy_kupon, R.id.btn_kupony, R.id.btn_wyniki,
                R.id.btn_kalkulator, R.id.btn_statystyki, R.id.btn_stat_liczby, R.id.btn_zglos_sugestie};
        for (int id : buttons) {
            Button button = activity.findViewById(id);
            assertNotNull(button);
            assertTrue(button.getVisibility() == View.VISIBLE);
        }
        assertNotNull(activity.findViewById(R.id.btn_komunikaty_licznik));
    }
}
