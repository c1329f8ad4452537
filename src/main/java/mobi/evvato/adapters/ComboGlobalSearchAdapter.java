/*
 * Shows contacts in a list with one of two layouts. In mode 1000 there is a contacts header at
 * position 0, then the filtered chat users, then a global-search header, then the search results.
 * In mode 1001 only the chat users are shown. setChatUsers stores a sorted master list in
 * oldContacts, and filterChatUserList builds chatUsers from it by case-insensitive name match.
 * updateGlobalSearchContacts loads search results, merges duplicates into chatUsers and picks the
 * header text. List changes are posted to the UI thread before notifyDataSetChanged, and
 * StateController animates each row's favourite, long-press and delete states.
 */
package mobi.evvato.adapters;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import mobi.evvato.AcChat;
import mobi.evvato.AcContactInfo;
import mobi.evvato.App;
import mobi.evvato.BaseActivity;
import mobi.evvato.Bus;
import mobi.evvato.R;
import mobi.evvato.events.GetUserInfoRequest;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.ComboGroup;
import mobi.evvato.model.UserHolder;
import mobi.evvato.tool.ActionExecutor;
import mobi.evvato.tool.StateController;
import mobi.evvato.tool.Tool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComboGlobalSearchAdapter extends BaseAdapter {

    public static final String TAG = ComboGlobalSearchAdapter.class.getSimpleName();

    private LayoutInflater mLayoutInflater;

    private BaseActivity activity;

    private StateController controller;

    /**
     * Static, so every instance shares one mode, and the last call to init or
     * updateGlobalSearchContacts sets it for all of them.
     */
    private static int CURRENT_INFLATION_MODE = 1000;

    private List<UserHolder> chatUsers = new ArrayList<>();
    /**
     * Sorted master list, and the only source filterChatUserList reads from. chatUsers is either
     * this same list (empty filter) or a filtered copy of it.
     */
    private List<UserHolder> oldContacts = new ArrayList<>();

    private ActionExecutor actionExecutor;

    private List<UserHolder> searchContacts = new ArrayList<>();

    private String mFilterText = "";

    private String globalSearchFound;
    private String globalSearchNotFound;
    private String stringToPrint;

    /**
     * Becomes true once the filter text has at least two characters. The global-search header row
     * is hidden while this is false.
     */
    private boolean isGlobalSearchHeaderEnabled = false;

    private SparseArray<ComboGroup> groups;

    /**
     * A negative value makes refresh do nothing. Otherwise it is the key looked up in groups.
     */
    private int LIST_ID;

    public ComboGlobalSearchAdapter(BaseActivity act, int id) {
        init(act, id, 1000);
    }

    private void init(BaseActivity act, int id, int workingMode) {
        CURRENT_INFLATION_MODE = workingMode;

        activity = act;
        LIST_ID = id;
        // The controller keeps per-position row state and runs the slide animations, so it
        // outlives the recycled row views.
        controller = new StateController(Tool.convertDpToPixel(112, act));
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        actionExecutor = new ActionExecutor(act, false);
        globalSearchFound = activity.getString(R.string.global_search_found);
        globalSearchNotFound = activity.getString(R.string.global_search_not_found);
    }

    @Override
    public int getItemViewType(int position) {
        // Example in mode 1000 with 3 chat users: position 0 is type 0 (contacts header),
        // positions 1 to 3 are type 1, position 4 is type 2 (global-search header), and position 5
        // and up are type 3 (search results).
        int actionType = 0;

        if (CURRENT_INFLATION_MODE == 1000) {
            if (position == 0) {
                actionType = 0;
            } else if (position == chatUsers.size() + 1) {
                actionType = 2;
            } else if (position >= chatUsers.size() + 1) {
                actionType = 3;
            } else {
                actionType = 1;
            }
        } else if (CURRENT_INFLATION_MODE == 1001) {
            actionType = 1;
        } else {
            throw new RuntimeException("int getItemViewType(int) unknown workingMode");
        }

        return actionType;
    }

    @Override
    public UserHolder getItem(int position) {
        // Stays null for header positions, and also when an index runs past a list. That error is
        // tracked rather than thrown, so callers must handle null.
        UserHolder ret = null;
        try {
            if (CURRENT_INFLATION_MODE == 1000) {
                int actionType = getItemViewType(position);
                if (actionType == 1) {
                    ret = chatUsers.get(position - 1);
                } else if (actionType == 3) {
                    // The offset skips both headers and all chat users. With 3 chat users,
                    // position 5 maps to searchContacts index 5 - (3 + 2) = 0.
                    ret = searchContacts.get(position - (chatUsers.size() + 2));
                }
            } else if (CURRENT_INFLATION_MODE == 1001) {
                ret = chatUsers.get(position);
            } else {
                throw new RuntimeException("ChatUser getItemViewType(int) unknown workingMode");
            }
        } catch (IndexOutOfBoundsException e) {
            App.track(e);
        }
        return ret;
    }

    @Override
    public int getViewTypeCount() {
        // Four types (two headers, chat user, search result) let the list recycle views by type,
        // so a row is only reused for the same kind of row.
        return 4;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        int count;

        if (CURRENT_INFLATION_MODE == 1000) {
            // Both header rows are always counted, even when the global header is hidden. With 3
            // chat users and 2 results: 1 + 3 + 1 + 2 = 7.
            count = 1 + chatUsers.size() + 1 + searchContacts.size();
        } else if (CURRENT_INFLATION_MODE == 1001) {
            count = chatUsers.size();
        } else {
            throw new RuntimeException("int getCount() unknown workingMode");
        }

        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        int viewType = getItemViewType(position);
        if (viewType == 0 || viewType == 2) {
            // Header rows ignore convertView and are inflated anew on every call.
            convertView = mLayoutInflater.inflate(R.layout.adapter_item_header, parent, false);

            if (viewType == 0) {
                TextView tvHeader = (TextView) convertView.findViewById(R.id.adapter_item_header_text);
                tvHeader.setText(activity.getString(R.string.contacts_head_title));
            } else {
                if (!isGlobalSearchHeaderEnabled) {
                    // The row still exists and takes a position while hidden, so item positions
                    // don't shift when the header appears.
                    convertView.setVisibility(View.GONE);
                } else {
                    convertView.setVisibility(View.VISIBLE);
                }
                TextView tvHeader = (TextView) convertView.findViewById(R.id.adapter_item_header_text);
                tvHeader.setText(stringToPrint);
            }
            convertView.setOnClickListener(null);
            v = convertView;
        } else if (viewType == 1 || viewType == 3) {
            v = getViewItem(position, convertView, parent);
        } else {
            throw new RuntimeException("View getView(int,View,ViewGroup) unknown workingMode");
        }
        return v;
    }

    private View getViewItem(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ItemHolder holder;
        // A recycled view may have no ItemHolder tag, for example the blank view returned below.
        // In that case a fresh contact layout is inflated instead of reusing it.
        if (convertView != null) {
            holder = (ItemHolder) convertView.getTag();
            if (holder == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_contact, parent, false);
                holder = new ItemHolder(convertView);
            }
        } else {
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_contact, parent, false);
            holder = new ItemHolder(convertView);
        }


        final ItemHolder finalHolder = holder;
        final UserHolder uh = getItem(position);

        // A missing item (out-of-range position) is drawn as an empty placeholder view instead of
        // a contact row.
        if (uh == null) {
            convertView = new View(activity);
            return convertView;
        }


        holder.ivFavorite.setVisibility(uh.isFavorite() ? View.VISIBLE : View.GONE);
        holder.ivOperator.setVisibility(uh.isOperator() ? View.VISIBLE : View.GONE);
        // A recycled row may still hold the previous contact's action buttons. They are cleared
        // before buildActions adds this contact's actions.
        holder.actionsContainer.removeAllViews();

        holder.ivAddFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourite flag is toggled at once. Re-sorting waits for the animation to
                // end, so the row isn't moved while it is animating.
                uh.switchFavorite();
                controller.favorite(position, finalHolder.root, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        sortChatUsers();
                        // root.animate() hands back the same animator each time, so the listener
                        // is cleared here to stop it firing again on later animations of this row.
                        finalHolder.root.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });


        // Only chat-user rows (type 1) get the long press that reveals the delete control. Search
        // results don't.
        if (viewType == 1) {
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles between DEL and DEFAULT. The timer task later puts the
                    // row back to DEFAULT and closes it with animation. It is wrapped in
                    // runOnUiThread so the view change happens on the main thread, whichever
                    // thread runs the task.
                    finalHolder.state = (finalHolder.state == finalHolder.DEL) ? finalHolder.DEFAULT : finalHolder.DEL;
                    controller.longClick(position, finalHolder.state, finalHolder.root, new TimerTask() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalHolder.state = finalHolder.DEFAULT;
                                    controller.close(position, finalHolder.state, finalHolder.root, true);
                                }
                            });
                        }
                    });
                    return true;
                }
            });
        }

        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is reset before the delete animation starts. The holder itself is only
                // removed once the animation ends.
                finalHolder.state = finalHolder.DEFAULT;
                controller.delete(position, finalHolder.state, finalHolder.root, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        uh.delete();
                        finalHolder.root.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });

        holder.tvUserName.setText(uh.getName());
        holder.tvUserName.setText(uh.getName());
        holder.tvDesc.setText(uh.getDescription());

        holder.tvUnreadMsg.setText(String.valueOf(uh.getUnreadCount()));
        holder.tvUnreadMsg.setVisibility(uh.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);

        holder.ivGroup.setVisibility(uh.isFavoriteGroup() ? View.VISIBLE : View.GONE);
        holder.ivBusiness.setVisibility(uh.isFavoriteCompany() ? View.VISIBLE : View.GONE);

        if (uh.getUser() != null && uh.getUser().getActions() != null) {
            holder.buildActions(uh.getUser().getActions());
        }

        Tool.loadImage(activity, uh.getIconUrl(), uh.getName(), holder.ivAvatar, 44, 0);
        // The state comes from the controller by position, not from the holder, so a recycled view
        // shows the stored state of this position instead of the last row it drew. false closes
        // the row without animation.
        holder.state = controller.getState(position);
        controller.close(position, holder.state, holder.root, false);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the delete control is showing only closes it. Otherwise a contact
                // with no messages and a user record opens the contact info screen, and any other
                // contact opens its chat.
                if (finalHolder.state == finalHolder.DEL) {
                    finalHolder.state = finalHolder.DEFAULT;
                    controller.close(position, finalHolder.state, finalHolder.root, true);
                } else {
                    if (!uh.hasMessages() && uh.getUser() != null) {
                        // open user info
                        ChatUser cu = uh.getUser();
                        // A user-info request is posted and the P2P chat id is resolved before the
                        // info screen starts. The current filter text is passed along as
                        // GLOBAL_SEARCH_STRING.
                        Bus.getInstance().post(new GetUserInfoRequest(cu.getUserId()));
                        Tool.getP2PchatId(cu, true);
                        Intent intent = new Intent(activity, AcContactInfo.class);
                        intent.putExtra("user_id", cu.getUserId());
                        intent.putExtra("local_id", cu.getLocalId());
                        intent.putExtra("GLOBAL_SEARCH_STRING", ComboGlobalSearchAdapter.this.mFilterText);
                        activity.startActivity(intent);
                    } else {
                        // enter chat
                        enterChat(uh);
                    }
                }
            }
        });

        convertView.setOnClickListener(null);

        // The holder is stored as the tag so the next reuse of this view finds it at the top of
        // getViewItem.
        convertView.setTag(holder);

        return convertView;
    }

    private Action[] parseActions(JSONArray arr) {
        // One Action per array entry, in array order.
        Action[] actions = new Action[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            actions[i] = new Action(arr.optJSONObject(i));
        }
        return actions;
    }

    private void enterChat(UserHolder uh) {
        // Tool.chatScreen picks the activity class from the chat id, and the same id is passed as
        // extra_chat_id.
        Intent i = new Intent(activity, Tool.chatScreen(uh.getChatId(true)));
        i.putExtra("extra_chat_id", uh.getChatId(true));
        activity.startActivity(i);
    }

    /**
     * Replaces both lists with their sorted forms, then posts a refresh to the UI thread.
     */
    private void sortChatUsers() {
        chatUsers = UserHolder.sort(chatUsers);
        oldContacts = UserHolder.sort(oldContacts);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The whole filter runs on the UI thread, so chatUsers is only replaced there. An empty filter
     * reuses oldContacts itself. Otherwise a match is a case-insensitive substring of the name:
     * "an" matches both "Ann" and "JOAN". Holders with a null name or that fail isValid are
     * dropped only on this filtered path.
     */
    public void filterChatUserList(final String part) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFilterText = part;
                if (part.isEmpty()) {
                    chatUsers = oldContacts;
                } else {
                    List<UserHolder> nContacts = new ArrayList<>();
                    for (UserHolder c : oldContacts) {
                        if (!part.equals(mFilterText)) { // cancel
                            return;
                        }
                        if (c.getName() != null && c.getName().toUpperCase().contains(part.toUpperCase())) {
                            if (c.isValid()) {
                                nContacts.add(c);
                            }
                        }
                    }
                    chatUsers = nContacts;
                }

                // Fewer than two characters hides the global header and discards the previous
                // search results, so stale results don't stay visible.
                if (part.length() >= 2) {
                    isGlobalSearchHeaderEnabled = true;
                } else {
                    isGlobalSearchHeaderEnabled = false;
                    searchContacts.clear();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread. Each search result that is the same as an existing chat user replaces
     * that chat user in place and leaves the search list. set only swaps an element, so the inner
     * iteration over chatUsers goes on. When no filter is active, chatUsers is oldContacts, so the
     * master list changes as well.
     */
    private void filterRedundantCompanies() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<UserHolder> listToRemove = new ArrayList<>();
                for (UserHolder uh : searchContacts) {
                    for (UserHolder userHolder : chatUsers) {
                        if (userHolder.same(uh)) {
                            chatUsers.set(chatUsers.indexOf(userHolder), uh);
                            listToRemove.add(uh);
                        }
                    }
                }
                // Removal waits until after the loops, because removing from searchContacts while
                // iterating over it would throw ConcurrentModificationException.
                for (UserHolder uh : listToRemove) {
                    searchContacts.remove(uh);
                }
                // The header text depends on how many results remain after de-duplication, not on
                // the raw search size.
                if (searchContacts.size() == 0) {
                    stringToPrint = globalSearchNotFound;
                } else {
                    stringToPrint = globalSearchFound;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Must be called before refresh with a non-negative LIST_ID, because refresh looks up groups
     * without a null check.
     */
    public void setGroups(SparseArray<ComboGroup> groups) {
        this.groups = groups;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void refresh() {
        if (LIST_ID >= 0) {
            // Reloads this list's holders from the group with key LIST_ID, then re-sorts and
            // redraws.
            setChatUsers(groups.get(LIST_ID).getHolders());
            sortChatUsers();
            notifyDataSetChanged();
        }
    }


    public void setChatUsers(List<UserHolder> chatUsers) {
        // The incoming list is sorted into the master list, and the current filter text is applied
        // again so the view keeps its filter.
        this.oldContacts = UserHolder.sort(chatUsers);
        filterChatUserList(mFilterText); // sets chatUsers on the main thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void updateGlobalSearchContacts(ArrayList<ChatUser> list) {
        // Search results only show in mode 1000, so the mode is forced back to it here, which
        // affects every instance through the static field.
        CURRENT_INFLATION_MODE = 1000;
        this.searchContacts = UserHolder.fromList(list);
        // Must run after searchContacts is replaced, so de-duplication and the header text use the
        // new results.
        filterRedundantCompanies();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        /**
         * Either DEFAULT or DEL. Set from the controller in getViewItem and changed by the click
         * and long-press listeners.
         */
        int state = 0;

        View root;

        TextView tvUserName;
        TextView tvUnreadMsg;
        ImageView ivAvatar;
        ImageView ivFavorite;
        ImageView ivOperator;
        ImageView ivGroup;
        ImageView ivBusiness;
        TextView tvDesc;
        ImageView ivAddFavorite;
        ImageView ivDelete;
        LinearLayout actionsContainer;

        private final int DEFAULT = 0;
        private final int DEL = 1;

        ItemHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.adapter_contact_root);
            tvUserName = (TextView) itemView.findViewById(R.id.adapter_contact_tv_name);
            tvUnreadMsg = (TextView) itemView.findViewById(R.id.adapter_contact_tv_unread_msg);
            ivAvatar = (ImageView) itemView.findViewById(R.id.adapter_contact_iv_avatar);
            ivFavorite = (ImageView) itemView.findViewById(R.id.adapter_contact_iv_favorite);
            ivOperator = (ImageView) itemView.findViewById(R.id.adapter_contact_iv_operator);
            ivGroup = (ImageView) itemView.findViewById(R.id.adapter_contact_iv_group);
            ivBusiness = (ImageView) itemView.findViewById(R.id.adapter_contact_iv_business);
            tvDesc = (TextView) itemView.findViewById(R.id.adapter_contact_tv_desc);
            ivAddFavorite = (ImageView) itemView.findViewById(R.id.adapter_contact_iv_add_favorite);
            ivDelete = (ImageView) itemView.findViewById(R.id.adapter_contact_iv_delete);
            actionsContainer = (LinearLayout) itemView.findViewById(R.id.adapter_contact_ll_action_container);
        }

        public void buildActions(JSONArray acts) {
            final Action[] actions = parseActions(acts);
            for (Action a : actions) {
                actionsContainer.addView(getActionView(a));
            }
        }

        private View getActionView(final Action a) {
            View v = LayoutInflater.from(activity).inflate(R.layout.adapter_action, actionsContainer, false);
            ImageView ivIcon = (ImageView) v.findViewById(R.id.adapter_action_iv_icon);
            Tool.loadImage(activity, a.getPhoto(), a.getName(), ivIcon, 60, 0);

            TextView tvName = (TextView) v.findViewById(R.id.adapter_action_tv_name);
            tvName.setText(a.getName());

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the action's operation with its parameters and the filter text at the
                    // time of the tap, not when the row was drawn.
                    actionExecutor.exec(a.getOper(), a.getParams(), mFilterText);
                }
            });
            return v;
        }
    }

    protected class Action {

        private JSONObject src;

        private String oper, photo, name;

        private Map<String, Object> params;

        /**
         * Missing oper, photo or name fields become empty strings through optString.
         */
        public Action(JSONObject jo) {
            src = jo;
            oper = jo.optString("oper");
            photo = jo.optString("photo");
            name = jo.optString("name");

            Iterator<String> keys = jo.keys();
            params = new HashMap<>();
            while (keys.hasNext()) {
                String k = keys.next();
                // Every key except oper (matched case-insensitively) is copied as a string
                // parameter. Keys whose value getString rejects are logged and skipped.
                if (!"oper".equalsIgnoreCase(k)) {
                    try {
                        params.put(k, jo.getString(k));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A fixed fromMainActivity entry is added last, so it overrides any key of the same
            // name taken from the JSON.
            params.put("fromMainActivity", "rez");
        }

        public String getOper() {
            return oper;
        }

        public Map<String, Object> getParams() {
            return params;
        }


        public String getPhoto() {
            return photo;
        }

        public String getName() {
            return name;
        }
    }

}
