/*
 * Backs the contacts list. setItems takes ContactItem rows, where type 0 rows are section labels
 * and type 1 rows are contacts, and builds a map from each section label to its row position plus
 * the sorted header array used by the SectionIndexer. getView inflates or reuses a row for each
 * type and binds label text, or the contact's name, number, photo and checkbox, handing photo
 * loading to the ImageLoader. Checkbox clicks, direct or through onItemClick, go to
 * CheckClickListener, which edits the selectedTags set that getView reads. setSelectedTags must
 * therefore be called before contact rows are drawn with checkboxes shown.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ne.talsalin.phs.dialer.R;
import jp.ne.talsalin.phs.dialer.phone.PhoneCallHelper;
import jp.ne.talsalin.phs.dialer.util.AppLog;
import jp.ne.talsalin.phs.dialer.util.DialogUtil;

/**
 * アドレス帳一覧のアダプタ.
 * 
 */
public class ContactListAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener, SectionIndexer {
    /**
     * Rows in display order, each a ContactItem. getView reads the row type to choose the layout.
     */
    private List items = new ArrayList();
    Context context;
    private LayoutInflater inflater;
    /**
     * Keys of sectionIndex after sorting with ContactComparator, returned as the sections of the
     * SectionIndexer.
     */
    String[] sectionHeaders;
    /**
     * Maps a section label to the position of its label row, or to -1 when no row carries that
     * label.
     */
    private Map sectionIndex;
    boolean showCheckboxes;
    /**
     * Contact IDs of the checked rows. The same set is read by getView and edited by
     * CheckClickListener.
     */
    Set selectedTags;
    ImageLoader imageLoader;

    /**
     * Constructor.
     */
    public ContactListAdapter(Context context, boolean showCheckboxes, ImageLoader imageLoader) {
        // The layout resource is 0 because getView inflates its own layouts. Rows come from items
        // rather than the base class's storage, since getCount and getItem are overridden.
        super(context, 0);
        this.context = context;
        this.showCheckboxes = showCheckboxes;
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * 位置を指定して表示項目を取得する.
     * 
     * @param i 位置
     * @return 表示項目
     */
    public ContactItem getItemAt(int i) {
        return (ContactItem)items.get(i);
    }

    /**
     * 表示項目をセットする.
     * 
     * @param items 表示項目
     */
    public void setItems(List items) {
        // Replaces the rows and rebuilds the section index from scratch. Each SECTION_HEADERS key
        // is first seeded with -1, so sections without contacts still appear in sectionHeaders.
        // For example, label rows "か" at 0 and "A" at 3 give "か"→0 and "A"→3, and every other
        // header stays at -1. A repeated label keeps its last position.
        this.items = items;
        this.sectionIndex = new HashMap();
        for(String key : ContactUtils.SECTION_HEADERS) {
            sectionIndex.put(key, -1);
        }

        for (int i=0; i < this.items.size(); i++) {
            ContactItem item = (ContactItem)this.items.get(i);
            switch(item.getType()) {
            case 0:
                String key = item.getName();
                if(key != null) {
                    sectionIndex.put(key, i);
                }
                break;
            default:
                // ignore
                break;
            }
        }
        // The key set holds every seeded header plus any label name not among them, so the header
        // count is at least the length of SECTION_HEADERS.
        List list = new ArrayList(sectionIndex.keySet());
        Collections.sort(list, new ContactComparator());
        this.sectionHeaders = new String[list.size()];
        list.toArray(sectionHeaders);
    }

    /**
     * 選択済みタグをセットする.
     * 
     * @param selectedTags
     */
    public void setSelectedTags(Set selectedTags) {
        this.selectedTags = selectedTags;
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    /* (非 Javadoc)
     * @see android.widget.Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // The row type doubles as the view type, so a recycled convertView always comes from a row
        // of the same type. It must stay below getViewTypeCount.
        return getItemAt(position).getType();
    }

    /* (非 Javadoc)
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int section) {
        // Unboxes the stored position, which is -1 for a section whose label row is absent.
        return (Integer)sectionIndex.get(sectionHeaders[section]);
    }

    /* (非 Javadoc)
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }

    /* (非 Javadoc)
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        return sectionHeaders;
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItem item = (ContactItem)items.get(position);
        AppLog.logVerboseWithArgs("item :", item, selectedTags);

        ContactViewHolder holder;
        // A new view is built only when nothing is recycled. Label rows fill only labelView,
        // contact rows fill the other four holder fields, and other types use the item's own view
        // with an empty holder.
        if (convertView == null) {
            View view = null;
            holder = new ContactViewHolder();
            switch (item.getType()) {
            case 0:
                view = inflater.inflate(R.layout.contacts_list_label, null);
                holder.labelView = (TextView) view.findViewById(R.id.tvLabel);
                break;
            case 1:
                view = inflater.inflate(R.layout.contacts_list_contact, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.chk);
                holder.nameView = (TextView) view.findViewById(R.id.contacts_name);
                holder.numberView = (TextView) view.findViewById(R.id.contacts_number);
                holder.photo = (ImageView) view.findViewById(R.id.contacts_icon);

                if (showCheckboxes) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                // The listener is attached once per inflated contact view. It keeps working after
                // reuse because it reads the checkbox tag at click time.
                holder.checkBox.setOnClickListener(new CheckClickListener(this));
                break;
            default:
                view = item.getView();
                break;
            }
            // Applies the app typeface before the view is tagged, so this happens once per created
            // view, not on each rebind.
            DialogUtil.applyTypeface(view);
            // The holder travels with the view, so a later getView reuse and onItemClick can find
            // the child views.
            view.setTag(holder);
            convertView = view;
        }
        else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        switch (item.getType()) {
        case 0:
            holder.labelView.setText(item.getSortKey());
            break;
        case 1:
            ContactInfo contact = item.getContact();
            // Checked state and tag are rebound every time, because a recycled row may have shown
            // another contact. Without checkboxes the tag is left as it was.
            if (showCheckboxes) {
                boolean selected = selectedTags.contains(contact.getContactId());
                holder.checkBox.setChecked(selected);
                holder.checkBox.setTag(contact.getContactId());
            }
            holder.nameView.setText(contact.getDisplayName());

            // A number row shows the display-formatted number, a space, then the type label
            // wrapped by the phone_type_dormat string. Without a number, the text is cleared so a
            // reused row shows no stale number.
            if(contact.getPhoneNumber() != null) {
                String phoneLabel = contact.getPhoneTypeLabel(contact.getPhoneType(), getContext());
                String phoneDispLabel = getContext().getString(R.string.phone_type_dormat, phoneLabel);
                String phoneNumber = PhoneCallHelper.formatNumberForDisplay(item.getContact().getPhoneNumber());
                holder.numberView.setText(phoneNumber + " " + phoneDispLabel);
            }
            else {
                holder.numberView.setText("");
            }

            // default
            holder.photo.setImageResource(R.drawable.icon_user_default_small);
            
            if(contact.getPhotoUri() != null) {
                // get contact picture
                imageLoader.load(holder.photo, contact.getContactId());
            }
            else {
                // Without a photo the loader is not called, so the default icon set above stays
                // and the photo view's tag is reset to an empty string.
                holder.photo.setTag("");
            }
            break;
        default:
            break;
        }
        return convertView;
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Three view types cover label rows (0), contact rows (1) and rows of any other type.
        return 3;
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // Every row, labels included, reports enabled.
        return true;
    }

    /* (非 Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A tap anywhere on a contact row clicks its checkbox, which toggles it and runs
        // CheckClickListener. Label and other rows have no checkbox, so the tap does nothing.
        ContactViewHolder holder = (ContactViewHolder)view.getTag();
        if (holder.checkBox != null) {
            holder.checkBox.performClick();
        }
    }
}
