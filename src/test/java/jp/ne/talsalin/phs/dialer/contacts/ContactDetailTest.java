/*
 * Opens one contact's detail screen from the contacts tab and checks what it shows. It then uses
 * each control in turn and reads the result back through ContactManager and ContactUtils.
 * ContactRows' group and contact set up the data. Every step changes the same stored contact, and
 * the last one deletes it.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.contact;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.group;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.rowAt;
import static jp.ne.talsalin.phs.dialer.contacts.ContactRows.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.ne.talsalin.phs.dialer.AppHost;
import jp.ne.talsalin.phs.dialer.R;

/** A15: the contact detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

    @Test
    public void showsTheContactAndChangesEachSetting() throws Exception {
        AppHost host = new AppHost();
        String friends = group("Friends");
        String tanaka = contact("田中", "タナカ", new String[] {"090-1111-2222", "03-5555-6666"}, "t@example.com", null,
                ContactsTabTest.png());
        ContactsFragment tab = ContactsTabTest.contactsTab(host);
        // The contact's row is at list position 4; clicking it starts the detail activity, which
        // the test then builds from the recorded intent.
        tab.listView.performItemClick(rowAt(tab.listView, 4), 4, 0);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        ContactsDetailActivity detail = Robolectric.buildActivity(ContactsDetailActivity.class, intent).setup().get();

        assertEquals("田中", ((TextView) detail.findViewById(R.id.detail_name)).getText().toString());
        assertEquals("タナカ", ((TextView) detail.findViewById(R.id.detail_phonetic)).getText().toString());
        // The photo from ContactsTabTest.png is expected back as a bitmap 4 pixels wide.
        assertEquals(4, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.detail_photo)).getDrawable()).getBitmap().getWidth());
        LinearLayout phones = (LinearLayout) detail.findViewById(R.id.detail_phones);
        // Numbers are shown in the locale's format.
        assertEquals("09011112222 Mobile", ContactsTabTest.text(phones.getChildAt(0), R.id.detail_phone_number).replace("-", ""));
        assertEquals("0355556666 Mobile", ContactsTabTest.text(phones.getChildAt(1), R.id.detail_phone_number).replace("-", ""));
        assertEquals("t@example.com Home", ContactsTabTest.text(((LinearLayout) detail.findViewById(R.id.detail_emails))
                .getChildAt(0), R.id.detail_email_address));

        detail.findViewById(R.id.detail_starred).performClick();
        // Each control writes through at once: the star, the primary number (read back without
        // hyphens) and the detail_phone_3g control on the first number, read back as callKbn.
        assertTrue(ContactManager.getInstance().isStarred(tanaka));
        phones.getChildAt(1).findViewById(R.id.detail_phone_primary).performClick();
        assertEquals("0355556666", ContactUtils.getPrimaryPhone(tanaka));
        phones.getChildAt(0).findViewById(R.id.detail_phone_3g).performClick();
        assertTrue(ContactManager.getInstance().loadContact(tanaka).getPhoneNumbers().get(0).callKbn);

        detail.findViewById(R.id.detail_groups).performClick();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the group dialog is ticked and confirmed, leaving the contact in exactly that
        // one group.
        shadowOf(groups).clickOnItem(0);
        yes();
        assertEquals(Arrays.asList(friends), ContactManager.getInstance().getContactGroupIds(tanaka));

        detail.findViewById(R.id.detail_ringtone).performClick();
        Intent picker = shadowOf(detail).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The picker's result is fed back to the detail screen, which stores the picked URI on the
        // contact as a string.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), ContactManager.getInstance().loadContact(tanaka).getRingtone());

        // Deleting after confirmation finishes the screen with RESULT_OK and leaves no contact
        // ids.
        detail.findViewById(R.id.detail_delete).performClick();
        yes();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(ContactManager.getInstance().getContactIds().isEmpty());
    }
}
