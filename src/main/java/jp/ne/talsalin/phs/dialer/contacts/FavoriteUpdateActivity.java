/*
 * Adds or removes favorites (starred contacts) in one of two modes, picked by the intent action.
 * For ADD_FAVORITE it shows no layout of its own: on first creation it launches ContactsActivity
 * with the current starred ids preselected, then onActivityResult applies the difference and
 * finishes. In the other mode it lists the starred contacts with check boxes, and selectedIds is
 * handed to the adapter as its selected-tag set; OK unstars every id in that set. The image loader
 * runs only between onResume and onPause.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ne.talsalin.phs.dialer.BaseActivity;
import jp.ne.talsalin.phs.dialer.R;

/**
 * お気に入りの追加・削除画面.
 * <p>
 * ADD_FAVORITE: 連絡先の選択画面 (お気に入りは選択済み) で選ばれた連絡先をお気に入りにする。
 * REMOVE_FAVORITE: お気に入りの一覧でチェックした連絡先をお気に入りから外す。
 * </p>
 */
public class FavoriteUpdateActivity extends BaseActivity implements View.OnClickListener {

    /** 変更前のお気に入りの連絡先ID */
    ArrayList starredIds;

    /** 外す連絡先ID */
    Set selectedIds = new HashSet();

    ImageLoader loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again on every creation, so after a recreation the diff in onActivityResult
        // compares against the starred ids as they are at that moment.
        starredIds = ContactManager.getInstance().getStarredIds();
        loader = new ImageLoader(this);

        if ("jp.ne.talsalin.phs.dialer.intent.action.ADD_FAVORITE".equals(getIntent().getAction())) {
            // The chooser is launched only on first creation, so a recreation does not open a
            // second chooser.
            if (savedInstanceState == null) {
                Intent intent = new Intent(this, ContactsActivity.class);
                intent.setAction("jp.ne.talsalin.phs.dialer.intent.action.ADD_FAVORITE");
                intent.putExtra("jp.ne.talsalin.phs.dialer.intent.extra.OPERATION", false);
                // The current favorites go in as the chooser's preselected ids.
                intent.putStringArrayListExtra("jp.ne.talsalin.phs.dialer.intent.extra.CONTACT_ID_LIST", starredIds);
                // Request code 1 is never checked in onActivityResult, so any result that arrives
                // ends this screen.
                startActivityForResult(intent, 1);
            }
        } else {
            setContentView(R.layout.favorite_update);
            ContactListAdapter adapter = new ContactListAdapter(this, true, loader);
            adapter.setSelectedTags(selectedIds);
            adapter.setItems(ContactUtils.buildIndexEntries(ContactManager.getInstance().getStarredContacts()));
            ListView listView = (ListView) findViewById(R.id.favorite_update_list);
            listView.setAdapter(adapter);
            // Row taps go straight to the adapter, which shares selectedIds.
            listView.setOnItemClickListener(adapter);
            findViewById(R.id.favorite_update_ok).setOnClickListener(this);
            findViewById(R.id.favorite_update_cancel).setOnClickListener(this);
        }
    }

    /**
     * 選択画面の結果 (チェックされた全連絡先ID) との差分をお気に入りに反映する.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancel, changes nothing but is still passed back as
        // this activity's result.
        if (resultCode == RESULT_OK) {
            // Example: starred {a,b} and returned {b,c}. The first loop stars c, the second
            // unstars a, and b is left as it is. A duplicate in the returned list only repeats
            // setStarred(true) for that id.
            List selected = data.getStringArrayListExtra("jp.ne.talsalin.phs.dialer.intent.extra.CONTACT_ID_LIST");
            for (Iterator i = selected.iterator(); i.hasNext();) {
                String id = (String) i.next();
                if (!starredIds.contains(id)) {
                    ContactManager.getInstance().setStarred(id, true);
                }
            }
            for (Iterator i = starredIds.iterator(); i.hasNext();) {
                String id = (String) i.next();
                if (!selected.contains(id)) {
                    ContactManager.getInstance().setStarred(id, false);
                }
            }
        }
        setResult(resultCode);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.favorite_update_ok) {
            // Only the ids checked in the list are unstarred; unchecked favorites stay starred.
            for (Iterator i = selectedIds.iterator(); i.hasNext();) {
                ContactManager.getInstance().setStarred((String) i.next(), false);
            }
            setResult(RESULT_OK);
        }
        // Both buttons finish the screen; only OK sets RESULT_OK.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        loader.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loader.start();
    }
}
