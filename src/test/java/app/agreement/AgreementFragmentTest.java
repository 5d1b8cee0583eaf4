/*
 * Robolectric tests of the agreement dialog fragment, each shown in a fresh FragmentActivity. The
 * first attaches a listener that appends a name for every callback to a list, then checks the root
 * layout, the title, the four links in the agreement text and the order in which the two buttons
 * reach the listener. The second shows the dialog with no listener, recreates the activity and
 * checks that the fragment found again by its tag still has a view and that its confirm button
 * does nothing.
 */
package app.agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.aliyun.wuying.enterprise.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgreementFragmentTest {

    @Test
    public void dialogShowsLinkedLayoutAndForwardsChoices() {
        // setup() takes the activity to the resumed state, so showing the dialog and committing
        // its transaction are allowed.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each callback appends its own name, so the list keeps the order in which the fragment
        // called the listener.
        List<String> calls = new ArrayList<>();
        AgreementFragment fragment = new AgreementFragment();
        fragment.setListener(new AgreementFragment.AgreementListener() {
            @Override public void onAccept() { calls.add("accept"); }
            @Override public void onReject() { calls.add("reject"); }
            @Override public void onPersonalPolicyClick() { calls.add("personal"); }
            @Override public void onEnterprisePolicyClick() { calls.add("enterprise"); }
            @Override public void onEnglishPolicyClick() { calls.add("english"); }
            @Override public void onLawStatementClick() { calls.add("law"); }
        });
        fragment.show(activity.getSupportFragmentManager(), "agreement");
        // show() commits its transaction asynchronously; idling the main looper runs that commit
        // so the view and its text fields exist before the assertions.
        ShadowLooper.idleMainLooper();

        assertTrue(fragment.getView() instanceof ConstraintLayout);
        // The expected title is the guide string followed by a line break, so the title text must
        // end with "\n".
        assertEquals(activity.getString(R.string.privacy_policy_guide) + "\n", fragment.titleText.getText().toString());

        TextView agreement = fragment.agreementText;
        ClickableSpan[] spans = ((Spanned) agreement.getText()).getSpans(0, agreement.getText().length(), ClickableSpan.class);
        // Exactly four ClickableSpans are expected, one for each link callback: personal,
        // enterprise, English policy and law statement.
        assertEquals(4, spans.length);
        // The order of getSpans results is not relied on, which is why the check at the end uses
        // containsAll for the four link names.
        for (ClickableSpan span : spans) {
            span.onClick(agreement);
        }
        fragment.rejectButton.performClick();
        fragment.confirmButton.performClick();

        assertTrue(calls.containsAll(List.of("personal", "enterprise", "english", "law")));
        // Entries 4 and 5 come after the four link calls and must match the click order: reject
        // first, then accept.
        assertEquals(List.of("reject", "accept"), calls.subList(4, 6));
        // Once accept has reached the listener, the confirm button is expected to be disabled;
        // compare the second test, where there is no listener and it stays enabled.
        assertFalse(fragment.confirmButton.isEnabled());
    }

    @Test
    public void dialogWithoutListenerSurvivesRecreation() {
        // The controller is kept, not just the activity, because the test recreates the activity
        // through it.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new AgreementFragment().show(controller.get().getSupportFragmentManager(), "agreement");
        ShadowLooper.idleMainLooper();

        // recreate() destroys and rebuilds the activity; the fragment manager restores the dialog
        // from saved state, and no listener is set on the restored instance.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        // The lookup uses the same "agreement" tag that was passed to show().
        AgreementFragment restored = (AgreementFragment) controller.get().getSupportFragmentManager().findFragmentByTag("agreement");
        assertNotNull(restored.getView());
        restored.confirmButton.performClick();
        // no listener: the click does nothing, so confirm stays enabled
        assertTrue(restored.confirmButton.isEnabled());
    }
}
