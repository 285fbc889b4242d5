/*
 * Opens the FAQ screen after the app has started its SDKs and checks the general entries in its
 * expandable list. The adapter is set some time after setup, so the test polls up to 500 times,
 * sleeping 10 ms and draining the main looper each time, before it reads the group count, the
 * second group's title and its first answer.
 */
package co.mellevel.lib.fb.activity;

import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import co.mellevel.lib.fb.R;

import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import free.vpn.unblock.proxy.freenetvpn.b.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ACFaqActivityTest {

    @Test
    public void faqListsTheGeneralEntries() throws Exception {
        // opened from the main screen, after the app started its SDKs (and set the config defaults)
        AppPreferences.getInstance().setPolicyAgreed(true);
        ((AppContext) RuntimeEnvironment.getApplication()).initSdks();
        ACFaqActivity activity = Robolectric.buildActivity(ACFaqActivity.class).setup().visible().get();
        ExpandableListView list = activity.findViewById(R.id.list_faq_questions);
        for (int i = 0; i < 500 && list.getExpandableListAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Three groups are expected; index 1 is the second group and child 0 is its first answer.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Is the VPN free?", adapter.getGroup(1));
        assertEquals("Yes. Free servers are open to everyone; VIP servers need a VIP plan.", adapter.getChild(1, 0));
    }
}
