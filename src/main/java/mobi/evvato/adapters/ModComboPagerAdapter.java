package mobi.evvato.adapters;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import mobi.evvato.AcMain;
import mobi.evvato.model.ComboGroup;
import mobi.evvato.widgets.floatingactionbutton.FloatingActionsMenu;

/**
 * The main screen's tab pages: one list per contact group (0 favourites, 1 contacts, 2 companies,
 * 3 groups), each on its own ComboGlobalSearchAdapter. Reports the lists' scroll direction.
 */
public class ModComboPagerAdapter extends PagerAdapter {

    private SparseArray<ComboGroup> groups;
    private AcMain act;
    private ContactsScrollListener scrollListener;
    private SparseArray<ComboGlobalSearchAdapter> adapters = new SparseArray<>();

    public ModComboPagerAdapter(SparseArray<ComboGroup> groups, AcMain act, ContactsScrollListener scrollListener) {
        this.groups = groups;
        this.act = act;
        this.scrollListener = scrollListener;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ListView lv = new ListView(act);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        ComboGlobalSearchAdapter adapter = new ComboGlobalSearchAdapter(act, position);
        adapter.setGroups(groups);
        adapter.refresh();
        lv.setAdapter(adapter);
        lv.setOnScrollListener(new FloatingActionsMenu.ScrollDirectionListener() {
            @Override
            protected void onScroll(boolean up) {
                scrollListener.onScroll(up);
            }
        });
        adapters.put(position, adapter);
        container.addView(lv);
        return lv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapters.remove(position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        // the groups are refilled in place: reload each page's list from its group
        for (int i = 0; i < adapters.size(); i++) {
            if (groups.get(adapters.keyAt(i)) != null) {
                adapters.valueAt(i).refresh();
            }
        }
        super.notifyDataSetChanged();
    }

    public interface ContactsScrollListener {
        void onScroll(boolean up);
    }
}
