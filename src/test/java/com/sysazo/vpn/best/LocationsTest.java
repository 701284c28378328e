/*
 * Checks the location screen: how SelectServerActivity fetches and caches the backend's list,
 * shows and filters its rows, keeps each row's switch and hands a chosen location back to
 * MainActivity. Each test boots a fresh context through AppHost, and tests that need a filled list
 * first open TestActivity and wait for the cache. The row and rows helpers read the RecyclerView
 * under R.id.server_list, with row waiting until the holder at a position is bound.
 */
package com.sysazo.vpn.best;

import static com.sysazo.vpn.best.AppHost.open;
import static com.sysazo.vpn.best.AppHost.text;
import static com.sysazo.vpn.best.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sysazo.vpn.best.view.SearchView;
import com.sysazo.vpn.best.view.StartButton;

import de.blinkt.openvpn.ServerRepository;
import de.blinkt.openvpn.VpnLocation;
import de.blinkt.openvpn.l;
import de.blinkt.openvpn.n;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = AppHost.boot();
    }

    @After
    public void tearDown() throws InterruptedException {
        AppHost.close();
    }

    private static RecyclerView.ViewHolder row(SelectServerActivity activity, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.server_list);
        // findViewHolderForAdapterPosition gives null until that position has been laid out and
        // bound, so the helper waits instead of returning null.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static int rows(SelectServerActivity activity) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.server_list)).getAdapter();
        // The count includes the search heading row when one is shown; with no adapter set yet it
        // is 0.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void splashAndTestActivityFetchTheListThatSelectionShowsAfterItsShimmer() throws Exception {
        open(SplashActivity.class);
        waitUntil(() -> ServerRepository.hasCachedServers(ctx));
        // Default preferences are cleared after each fetch so the next screen has to fetch again,
        // which shows that SplashActivity and TestActivity each fill the cache on their own.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        open(TestActivity.class);
        waitUntil(() -> ServerRepository.hasCachedServers(ctx));
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();

        // Built with create() only, so the shimmer under R.id.loading is seen before the fetch has
        // finished.
        SelectServerActivity first = Robolectric.buildActivity(SelectServerActivity.class).create().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.loading).getVisibility());
        waitUntil(() -> first.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(5, rows(first));
        // The first screen's fetch filled the cache, so a second screen shows its five rows with
        // no shimmer at all.
        SelectServerActivity cached = open(SelectServerActivity.class);
        assertEquals(View.GONE, cached.findViewById(R.id.loading).getVisibility());
        assertEquals(5, rows(cached));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        // With the preferences cleared and the app offline there is neither cache nor network; the
        // screen must still hide the shimmer and show a toast.
        AppHost.offline(true);
        try {
            SelectServerActivity offline = open(SelectServerActivity.class);
            waitUntil(() -> offline.findViewById(R.id.loading).getVisibility() == View.GONE);
            assertNotNull(ShadowToast.getTextOfLatestToast());
            ((SearchView) offline.findViewById(R.id.global_search)).setText("a");
            // One row is left; an unmatched search in the search test also gives exactly one row,
            // the heading, so no location was loaded here.
            assertEquals(1, rows(offline));
        } finally {
            // Put back in finally so later tests reach the backend again.
            AppHost.offline(false);
        }
    }

    @Test
    public void rowsShowNameCountFlagAndKeepTheirSwitch() throws Exception {
        open(TestActivity.class);
        waitUntil(() -> ServerRepository.hasCachedServers(ctx));
        SelectServerActivity activity = open(SelectServerActivity.class);
        RecyclerView.ViewHolder first = row(activity, 0);
        assertEquals("United States", ((TextView) first.itemView.findViewById(R.id.server_name)).getText().toString());
        // Twelve is the server count the backend lists for the first location.
        assertEquals("Servers: 12", ((TextView) first.itemView.findViewById(R.id.server_count)).getText().toString());
        waitUntil(() -> ((ImageView) first.itemView.findViewById(R.id.server_flag)).getDrawable() != null);
        // The switch in row 0 is clicked; a newly opened screen must show it still checked while
        // row 1 of the old screen stays unchecked, so the state is kept per location.
        first.itemView.findViewById(R.id.server_switch).performClick();

        RecyclerView.ViewHolder again = row(open(SelectServerActivity.class), 0);
        assertTrue(((CompoundButton) again.itemView.findViewById(R.id.server_switch)).isChecked());
        assertTrue(!((CompoundButton) row(activity, 1).itemView.findViewById(R.id.server_switch)).isChecked());
    }

    @Test
    public void searchShowsHeadingAndMatchesInAnyCase() throws Exception {
        open(TestActivity.class);
        waitUntil(() -> ServerRepository.hasCachedServers(ctx));
        SelectServerActivity activity = open(SelectServerActivity.class);
        SearchView search = activity.findViewById(R.id.global_search);
        // Mixed case must still match Germany.
        search.setText("gER");
        // Two rows: the SEARCH RESULTS heading at position 0 and the one match at 1.
        assertEquals(2, rows(activity));
        RecyclerView.ViewHolder heading = row(activity, 0);
        assertEquals("SEARCH RESULTS", ((TextView) heading.itemView.findViewById(R.id.heading_title)).getText().toString());
        // The heading icon is checked by the resource it was created from, read through its
        // shadow.
        assertEquals(R.drawable.ic_search, shadowOf(((ImageView) heading.itemView.findViewById(R.id.heading_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("Germany", ((TextView) row(activity, 1).itemView.findViewById(R.id.server_name)).getText().toString());
        search.setText("");
        // Clearing the text brings back the five locations with no heading.
        assertEquals(5, rows(activity));
        search.setText("zzz");
        // A search with no match still keeps the heading, so one row remains.
        assertEquals(1, rows(activity));
    }

    @Test
    public void choosingALocationReturnsItToMainWhichConnects() throws Exception {
        String token = AppHost.newAccount(AppHost.newEmail());
        AppHost.post("api/reward", "a", token);
        l.a(ctx, n.t, token);
        MainActivity main = open(MainActivity.class);
        // On a fresh boot no location has been chosen, so MainActivity shows the hint and starts
        // SelectServerActivity for a result; the test opens that screen itself from the recorded
        // intent.
        assertEquals(View.VISIBLE, main.findViewById(R.id.disconnectedHint).getVisibility());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SelectServerActivity select = open(request.intent);
        waitUntil(() -> rows(select) == 5);
        // Row 1 is Germany, since row 0 is United States.
        row(select, 1).itemView.performClick();
        // The screen sets result 11 and stores the choice before MainActivity is told of it.
        assertEquals(11, shadowOf(select).getResultCode());
        assertEquals("Germany", VpnLocation.getSelected(ctx).name);

        // Passing code 11 back makes MainActivity show the new location and its six servers and
        // start connecting without a click.
        shadowOf(main).receiveResult(request.intent, 11, null);
        assertEquals("Germany", text(main, R.id.serverNameText));
        assertEquals("Servers: 6", text(main, R.id.totalServerText));
        StartButton button = main.findViewById(R.id.fab);
        // Any state other than DISCONNECTED counts, since the attempt may still be in progress.
        waitUntil(() -> button.getCurrentState() != StartButton.VpnState.DISCONNECTED);
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.disconnectedHint).getVisibility());

        SelectServerActivity back = open(SelectServerActivity.class);
        back.findViewById(R.id.back_button).performClick();
        // Leaving without a choice, by the back button or by system back, sets result 22 instead
        // of 11.
        assertEquals(22, shadowOf(back).getResultCode());
        SelectServerActivity pressed = open(SelectServerActivity.class);
        pressed.onBackPressed();
        assertTrue(pressed.isFinishing());
        assertEquals(22, shadowOf(pressed).getResultCode());
    }
}
