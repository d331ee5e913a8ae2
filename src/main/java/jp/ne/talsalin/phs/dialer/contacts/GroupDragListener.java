/*
 * Drag-and-drop handler for the group edit list that works directly on the activity's groups list
 * and dragPosition field. resolve(position) marks the row being dragged, resolve(from, to) moves
 * the group and follows it, and isChanged ends the drag and saves the new order.
 */
package jp.ne.talsalin.phs.dialer.contacts;

import jp.ne.talsalin.phs.dialer.db.GroupExtraDao;
import jp.ne.talsalin.phs.dialer.util.IdentityResolver;

/**
 * グループの D&D 処理
 */
class GroupDragListener extends IdentityResolver {

	final GroupEditActivity activity;

	GroupDragListener(final GroupEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public int resolve(int position) {
		activity.dragPosition = position;
		activity.listView.invalidateViews();
		return position;
	}

	@Override
	public int resolve(int from, int to) {
		// Negative positions or a drop in place leave the list untouched and return from.
		if (from < 0 || to < 0 || from == to) {
			return from;
		}
		GroupData fromItem = (GroupData) activity.groups.get(from);
		if (from < to) {
			// Example: moving from 1 to 3 in [A,B,C,D] removes B, giving [A,C,D], and then inserts
			// it at 3, giving [A,C,D,B].
			activity.groups.remove(from);
			activity.groups.add(to, fromItem);
		} else {
			activity.groups.remove(from);
			activity.groups.add(to, fromItem);
		}
		activity.dragPosition = to;
		activity.listView.invalidateViews();
		return to;
	}

	@Override
	public boolean isChanged(int from, int to) {
		// On drop, -1 clears the drag position before the change check, and the new order is saved.
		activity.dragPosition = -1;
		activity.listView.invalidateViews();
		GroupExtraDao.getInstance().saveAll(activity.groups);
		return super.isChanged(from, to);
	}

}
