/*
 * Feeds a chat screen's RecyclerView from one ordered list that mixes chat messages with
 * ChatHeader separators, and binds each item as one of four row kinds: a server-described form, a
 * message from the current user, a message from someone else, or a title/date header. setMessages
 * loads the first page, inserts day headers and puts a title header at index 0. addMessage appends
 * or replaces live messages and adds a day header when the date changes. addMessages inserts older
 * history pages just after the title header. Binding picks a renderer from the message's form
 * class, groups runs of messages by the same sender and shows delivery status from the shared
 * Dialog. Form rows are rendered by FMLRenderer, cached per position, and send their actions back
 * through ActionExecutor or the event Bus.
 */
package mobi.evvato.adapters;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.evvato.AcChat;
import mobi.evvato.AcContactInfo;
import mobi.evvato.AcMap;
import mobi.evvato.App;
import mobi.evvato.BaseActivity;
import mobi.evvato.Bus;
import mobi.evvato.R;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.connectors.media.SenderMediaController;
import mobi.evvato.events.MsgEditRequest;
import mobi.evvato.events.SendFormRequest;
import mobi.evvato.model.ChatHeader;
import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.FMessage;
import mobi.evvato.tool.ActionExecutor;
import mobi.evvato.tool.FMLRenderer;
import mobi.evvato.tool.SaveFileRunnable;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.windows.PicturePreviewWindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public mutators hop onto the UI thread through the activity, because they change data and
 * notify RecyclerView, which must both happen on the main thread.
 */
public class MsgListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items in display order, ChatHeader rows included; after setMessages index 0 is the title
     * header. Null until setMessages or addMessage runs, and getItemCount reports 0 while it is
     * null.
     */
    private ArrayList<FMessage> data;
    private BaseActivity act;
    private FMLRenderer render;
    /**
     * Sender lookup cache keyed by the hashCode of the sender id string, filled lazily by
     * getCachedCU; nothing in this class removes entries.
     */
    private SparseArray<ChatUser> cus;
    /**
     * When true, avatar taps do nothing and the chat is treated as a company chat for name labels.
     */
    private boolean isOperatorChat = false;
    /**
     * Supplies the delivery status shown on every sent bubble, the p2p and operator flags, the
     * member list and the chat id; setMessages replaces it.
     */
    private Dialog mDialog;
    /**
     * Creation time of the first message in the most recently loaded page, exposed through
     * getFirstMessageTime.
     */
    private long firstMessageTime = 0;
    /**
     * Server id, kept as a string, of the first message in the most recently loaded page;
     * getLastPacketId parses it, and addMessages uses it to accept only pages with smaller ids.
     */
    private String lastPacketId;
    /**
     * Server id of the audio message now playing, so that a row bound again later still shows the
     * pause icon and reattaches the progress listener.
     */
    private String activeMessgeSId;
    /**
     * The long-press menu currently open; kept in a field so the menu's item handler can dismiss
     * it.
     */
    private AlertDialog dialog;
    private ActionExecutor actionExecutor;
    /**
     * Computed once in the constructor and passed to getServerUserNameLabel when labeling sender
     * names.
     */
    private boolean isChatWithCompany;
    /**
     * Rendered form views keyed by adapter position, each stored with the view-model string it was
     * built from, so a form row is rebuilt only when its model text changes.
     */
    private SparseArray<CachedViewHolder> cachedViews;

    public MsgListAdapter(BaseActivity act, Dialog main, ActionExecutor actionExecutor, boolean isOperatorChat) {

        this.act = act;
        this.actionExecutor = actionExecutor;
        this.isOperatorChat = isOperatorChat;
        mDialog = main;
        cus = new SparseArray<ChatUser>();
        render = new FMLRenderer(act);
        cachedViews = new SparseArray<>();
        // The dialog may be null at construction, so the company check is guarded; an operator
        // chat always counts as a company chat.
        isChatWithCompany = (mDialog != null && mDialog.isCompany()) || isOperatorChat;
    }

    /**
     * Every sent bubble reads its icon from mDialog's status, so a status change refreshes the
     * whole list rather than a single row. The refresh is posted to the UI thread, so this may be
     * called from any thread.
     */
    public void setDialogStatus(final int status) {
        mDialog.setStatus(status);

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Empties the form cache and then drops the reference entirely before asking for a collection;
     * form-row binding reads this field, so call it only when no further binding will happen.
     */
    public void clearCachedForms() {
        cachedViews.clear();
        cachedViews = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Detaches the progress listener from the shared media controller, so a track that keeps
     * playing stops writing times into a row. The controller is touched only when it has already
     * been initialized.
     */
    public void releaseHolder() {
        if (SenderMediaController.isInitialized())
            SenderMediaController.getInstance().setChangePosition(null);
    }

    public void setActiveMessgeSId(String activeMessgeSId) {
        this.activeMessgeSId = activeMessgeSId;
    }

    /**
     * Type codes: 3 for a header, 0 for a form row, 1 for the current user's message, 2 for anyone
     * else. The order of checks matters. A header is recognized before anything else. A view model
     * whose string form is 5 characters or fewer (for example "{}") is not treated as a form and
     * falls through to the sender check. With no data loaded, every position reports 0.
     */
    @Override
    public int getItemViewType(int position) {
        int type = 0;
        if (data != null) {
            FMessage message = getMessage(position);
            if (message instanceof ChatHeader)
                type = 3;
            else if (message != null && message.getView() != null && message.getView().toString().length() > 5)
                type = 0;
            else if (message != null && message.getFrom().equals(App.getInstance().getMyUserId()))
                type = 1;
            else
                type = 2;
        }
        return type;
    }

    /**
     * Types 1 and 2 share the VHMsg holder but inflate different layouts, and the bubble
     * background is chosen again at bind time. Any type code outside 0 to 3 yields null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder view = null;
        switch (type) {
            case 0:
                view = new VHRobot(LayoutInflater.from(act).inflate(R.layout.row_robot, viewGroup, false));
                break;
            case 1:
                view = new VHMsg(LayoutInflater.from(act).inflate(R.layout.row_you, viewGroup, false));
                break;
            case 2:
                view = new VHMsg(LayoutInflater.from(act).inflate(R.layout.row_opponent, viewGroup, false));
                break;
            case 3:
                view = new VHNotification(LayoutInflater.from(act).inflate(R.layout.row_notification, viewGroup, false));
                break;
        }
        return view;
    }

    /**
     * The type is recomputed from the current data and the holder class is checked, so a holder
     * whose kind no longer matches the item at this position is left unbound instead of being cast
     * wrongly.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                if (viewHolder instanceof VHRobot)
                    renderViewRobot((VHRobot) viewHolder, position);
                break;
            case 1:
            case 2:
                if (viewHolder instanceof VHMsg)
                    bindMessage((VHMsg) viewHolder, position);
                break;
            case 3:
                if (viewHolder instanceof VHNotification)
                    bindHeader((VHNotification) viewHolder, position);
                break;

        }
    }


    /**
     * Resets the reused row, then hands it to one renderer chosen by form class. "sticker", "file"
     * and "location" are matched ignoring case; "text", "audio", "image" and "video" must match
     * exactly. Grouping and status run only after one of these renderers has filled the row.
     */
    private void bindMessage(VHMsg holder, int position) {
        final FMessage msg = getMessage(position);

        if (msg != null) {
            // Sets a default bubble; bindSticker, and bindText for encrypted or operator-only
            // text, overwrite it afterwards, so this call must come before the renderer.
            holder.vMsgBody.setBackgroundResource(1 == getItemViewType(position) ? R.drawable.bg_my_booble : R.drawable.bg_opponent_booble);

            // Holders are recycled across form classes, so every optional block is hidden first
            // and each renderer shows only what it needs.
            holder.hideAll();
            holder.parent.setVisibility(View.VISIBLE);

            if ("text".equals(msg.getFormClass()))
                bindText(holder, position, msg);

            else if ("audio".equals(msg.getFormClass()))
                bindAudio(holder, msg);

            else if ("sticker".equalsIgnoreCase(msg.getFormClass()))
                bindSticker(holder, msg);

            else if ("image".equals(msg.getFormClass()) || "video".equals(msg.getFormClass()))
                bindMedia(holder, msg);

            else if ("file".equalsIgnoreCase(msg.getFormClass()))
                bindFile(holder, msg);

            else if ("location".equalsIgnoreCase(msg.getFormClass()))
                bindLocation(holder, msg);
            else {
                // An unknown form class collapses the whole row and skips grouping and status.
                holder.parent.setVisibility(View.GONE);
                return;
            }


            groupeMessages(position, getCachedCU(msg), holder, msg);


            bindMessageStatus(holder, msg, position);
        }
    }

    /**
     * ivStatus exists only in some row layouts, hence the null check. An unsent message gets the
     * loading icon, a spinner and a dimmed, disabled bubble. A sent one takes its icon from the
     * dialog-wide status: 1 means sent, 2 or 3 delivered, 4 seen. Any other status leaves whatever
     * drawable the recycled view already held.
     */
    private void bindMessageStatus(VHMsg holder, FMessage msg, int position) {
        if (holder.ivStatus != null) {
            // Clears the spinner and restores the opacity left over from a previous unsent binding
            // before the new state is applied.
            hideRetry(holder);

            if (!msg.isSent()) {
                holder.ivStatus.setImageDrawable(act.getResources().getDrawable(R.drawable._load));
                holder.pbLoader.setVisibility(View.VISIBLE);
                showRetry(holder, msg);
            } else if (mDialog.getStatus() == 1)
                holder.ivStatus.setImageDrawable(act.getResources().getDrawable(R.drawable._sent));
            else if (mDialog.getStatus() == 2 || mDialog.getStatus() == 3)
                holder.ivStatus.setImageDrawable(act.getResources().getDrawable(R.drawable._delivered));
            else if (mDialog.getStatus() == 4)
                holder.ivStatus.setImageDrawable(act.getResources().getDrawable(R.drawable._seen));
        }
    }

    /**
     * A new group, with avatar and name shown, starts at position 0, after a header, on a change
     * of sender id or display name (both compared ignoring case), or after a gap of at least 60000
     * ms. Example: the previous message from the same sender at 10:00:00 and this one at 10:00:59
     * share a group, so the avatar is hidden; at 10:01:00 a new group starts.
     */
    private void groupeMessages(int position, ChatUser cu, VHMsg holder, final FMessage msg) {
        if (position == 0
                || getMessage(position - 1) instanceof ChatHeader || !getMessage(position - 1).getFrom().equalsIgnoreCase(msg.getFrom())
                || !getMessage(position - 1).getFromName().equalsIgnoreCase(msg.getFromName())
                || msg.getCreated() - getMessage(position - 1).getCreated() >= 1000 * 60) {
            holder.ivAvatar.setVisibility(View.VISIBLE);

            // Only another person's avatar gets a tap handler. In operator chats the tap does
            // nothing; a user with neither a server id nor a local id gets a toast; anyone else
            // opens the contact info screen with both ids.
            if (cu != null && !App.getInstance().getMyUserId().equalsIgnoreCase(cu.getUserId())) {
                final String userId = cu.getUserId();
                final int localId = cu.getLocalId();

                holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isOperatorChat) {
                            if (userId == null && localId == 0)
                                Toast.makeText(act, act.getString(R.string.user_not_belong_channel), Toast.LENGTH_LONG).show();
                            else {
                                Intent i = new Intent(act, AcContactInfo.class);
                                i.putExtra("user_id", userId);
                                i.putExtra("local_id", localId);
                                act.startActivity(i);
                            }
                        }
                    }
                });


            }

            // Names are hidden in one-to-one dialogs and on the current user's own rows, where the
            // sender is obvious.
            holder.tvUserName.setVisibility(mDialog.isP2p() || 1 == getItemViewType(position) ? View.GONE : View.VISIBLE);


            // With no sender name on the message, the avatar comes from the cached ChatUser, and
            // that user's name is passed as the label only when it does not start with "+".
            // Otherwise the message's own photo is used, or the bundled operator photo when it has
            // none.
            if (Tool.isEmptyString(msg.getFromName()))
                Tool.loadImage(act, cu != null ? cu.getIconUrl() : null,
                        cu != null && !cu.getName().startsWith("+") ? cu.getName() : null,
                        holder.ivAvatar, 50, R.drawable.contact_placeholder);
            else
                Tool.loadImage(act, !Tool.isEmptyString(msg.getFromPhoto()) ? msg.getFromPhoto() : "drawable://" + R.drawable.operator_photo,
                        msg.getFromName(), holder.ivAvatar, 50, R.drawable.operator_default);
            // Own rows show the localized "you" string; other rows use the cached user's server
            // label, or an empty string when no user was found.
            holder.tvUserName.setText(1 == getItemViewType(position) ? act.getResources().getString(R.string.message_you) :
                    (cu != null ? cu.getServerUserNameLabel(isChatWithCompany) : ""));
        } else {
            holder.ivAvatar.setVisibility(View.GONE);
            holder.tvUserName.setVisibility(View.GONE);
        }

        // Net effect: the status icon is visible only on the final row. A row followed by an item
        // with a non-null sender hides it, since every branch under that check sets GONE. A row
        // followed by an item whose sender is null keeps the visibility from its previous binding.
        if (holder.ivStatus != null) {
            if (data.size() > position + 1 && getMessage(position + 1) != null) {
                if (getMessage(position + 1).getFrom() != null) {
                    if (position == getItemCount() - 1
                            || getMessage(position + 1) instanceof ChatHeader || !getMessage(position + 1).getFrom().equalsIgnoreCase(msg.getFrom()))
                        holder.ivStatus.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
                    else if (getMessage(position + 1).getCreated() - msg.getCreated() >= 1000 * 60)
                        holder.ivStatus.setVisibility(View.GONE);
                    else
                        holder.ivStatus.setVisibility(View.GONE);
                }
            } else if (position == getItemCount() - 1)
                holder.ivStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves who sent a message, in this order. The current user is built from the default
     * shared preferences "my_name" and "url_photo". In operator dialogs, a member whose role is
     * "operator" becomes a synthetic user with the operator icon and a prefixed name. Everyone
     * else is looked up through DbHelper. Only non-null results are cached, so an unknown sender
     * is looked up again on every bind.
     */
    private ChatUser getCachedCU(FMessage msg) {
        ChatUser cu = cus.get(msg.getFrom().hashCode());
        if (cu == null) {
            // The current user's id is compared ignoring case here, while the member search below
            // uses exact equals.
            if (App.getInstance().getMyUserId().equalsIgnoreCase(msg.getFrom())) {
                cu = new ChatUser();
                cu.setUserId(App.getInstance().getMyUserId());

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
                cu.setName(pref.getString("my_name", ""));
                cu.setIconUrl(pref.getString("url_photo", ""));
            } else {
                if (mDialog.isOperator()) {
                    ChatMember mcm = null;
                    for (ChatMember cm : mDialog.getMembers()) {
                        if (cm.getUserId().equals(msg.getFrom())) {
                            mcm = cm;
                            break;
                        }
                    }

                    if (mcm != null && mcm.getRole().equals("operator")) {
                        cu = new ChatUser();
                        cu.setIconUrl("drawable://" + R.drawable.operator_photo);
                        cu.setName(act.getString(R.string.compan_yop) + " " + mcm.getName());
                        cu.setUserId(mcm.getUserId());
                    }
                }

                // Runs both for non-operator dialogs and for operator dialogs where the sender was
                // not an operator member.
                if (cu == null)
                    cu = DbHelper.getInstance().findChatUserById(msg.getFrom(), false, 103);
            }

            if (cu != null)
                cus.put(msg.getFrom().hashCode(), cu);

        }
        return cu;
    }

    /**
     * Shows the location's "textMsg" underlined and opens the map screen, passing coordinates read
     * with optDouble. org.json returns NaN for a missing "lat" or "lon".
     */
    private void bindLocation(VHMsg holder, final FMessage msg) {
        holder.tvLocation.setText(Html.fromHtml("<u>" + msg.getModel().optString("textMsg") + "</u>"));
        holder.llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act, AcMap.class);
                intent.putExtra("my_location", false);
                intent.putExtra("latitude", msg.getModel().optDouble("lat"));
                intent.putExtra("longitude", msg.getModel().optDouble("lon"));
                intent.putExtra("description", msg.getModel().optString("textMsg"));
                act.startActivity(intent);
            }
        });

        if (holder.tvMsgTime != null) {
            holder.tvMsgTime.setVisibility(View.VISIBLE);
            holder.tvMsgTime.setText(msg.getCreatedNormalize());
        }

        holder.llLocation.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a fixed 64dp document icon. Tapping it asks the system to view the URL, with the MIME
     * type taken from MimeTypeMap. When no activity can handle it, the failure is logged and a
     * toast is shown instead of crashing.
     */
    private void bindFile(VHMsg holder, FMessage msg) {

        final String uri = msg.getModel().optString("url");

        holder.ivPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The same ImageView is sized differently by media (200dp square) and stickers (wrap
        // content), so every renderer sets its own height.
        holder.ivPicture.getLayoutParams().height = (int) Tool.convertDpToPixel(64, act);

        holder.ivPicture.setImageResource(R.drawable._doc);
        holder.ivPicture.setAlpha(1f);

        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(uri), MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri));
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    App.log("ActivityNotFoundException -> No Activity found to handle Intent");
                    App.getInstance().showToast(act.getString(R.string.file_not_found_text));
                }
            }
        });
        // The label is the model's "name" when present; otherwise it is the URL's last path
        // segment, e.g. ".../docs/report.pdf" gives "report.pdf". A URL with no '/' is kept whole,
        // because lastIndexOf gives -1 and the substring starts at 0.
        holder.tvDescription.setText(msg.getModel().has("name") ? msg.getModel().optString("name") : msg.getModel().optString("url").substring(msg.getModel().optString("url").lastIndexOf('/') + 1, msg.getModel().optString("url").length()));

        if (holder.tvMsgTime != null) {
            holder.tvMsgTime.setVisibility(View.VISIBLE);
            holder.tvMsgTime.setText(msg.getCreatedNormalize());
        }

        holder.rlImageBody.setVisibility(View.VISIBLE);
        holder.tvDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Draws a 200dp square image or video thumbnail. A message with a non-empty server id counts
     * as uploaded and is loaded asynchronously at full opacity. A message without one is treated
     * as still sending: it is drawn at half opacity from the local link with no time label.
     */
    private void bindMedia(final VHMsg holder, final FMessage msg) {
        boolean isVideo = "video".equals(msg.getFormClass());

        String iUrl = msg.getModel().optString("url");
        final String uri = Tool.getEncodedUrl(iUrl);

        String lowerCaseUri = uri.toLowerCase();

        holder.ivPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.ivPicture.getLayoutParams().height = holder.ivPicture.getLayoutParams().width = (int) Tool.convertDpToPixel(200, act);

        // The picture stays unclickable until the load completes, so a tap can open the preview
        // only once an image is actually shown; a failed load leaves it unclickable with a
        // document icon.
        holder.ivPicture.setClickable(false);
        holder.pbLoader.setVisibility(View.VISIBLE);

        if (msg.getServerId() != null && msg.getServerId().length() > 0) {

            holder.ivPicture.setAlpha(1f);

            if (holder.tvMsgTime != null) {
                holder.tvMsgTime.setVisibility(View.VISIBLE);
                holder.tvMsgTime.setText(msg.getCreatedNormalize());
            }

            if (!isVideo) {
                // The full "url" is used when the encoded URL does not end in jpg, png, jpeg or
                // gif and the type is not gif, and also whenever there is no "preview". Otherwise
                // the preview is used. Example: ".../a.JPG" with a preview loads the preview,
                // because the check runs on the lower-cased string; ".../a.webp" loads the full
                // URL.
                iUrl = (!isVideo && !lowerCaseUri.endsWith("jpg") && !lowerCaseUri.endsWith("png") && !lowerCaseUri.endsWith("jpeg") && !lowerCaseUri.endsWith("gif") && !"gif".equalsIgnoreCase(msg.getModel().optString("type")))
                        || !msg.getModel().has("preview") ? msg.getModel().optString("url") : msg.getModel().optString("preview");
                iUrl = proceedLink(iUrl, uri);
                ImageLoader.getInstance().displayImage(iUrl, holder.ivPicture, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        holder.pbLoader.setVisibility(View.GONE);
                        holder.ivPicture.setImageResource(R.drawable._doc);
                        holder.ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.pbLoader.setVisibility(View.GONE);
                        holder.ivPicture.setClickable(true);
                        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The preview window is given the original encoded URL, not the
                                // thumbnail, along with the model's name and type.
                                PicturePreviewWindow picturePreviewWindow =
                                        new PicturePreviewWindow(act, uri, msg.getModel().optString("name", ""), msg.getModel().optString("type", ""));
                                picturePreviewWindow.show();
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            } else {
                // Videos always show the model's "preview" as a thumbnail; a play overlay appears
                // only after the thumbnail has loaded.
                ImageLoader.getInstance().displayImage(proceedLink(msg.getModel().optString("preview"), uri), holder.ivPicture, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        holder.pbLoader.setVisibility(View.GONE);
                        holder.ivPicture.setImageResource(R.drawable._doc);
                        holder.ivPicture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        holder.pbLoader.setVisibility(View.GONE);
                        holder.ivPicture.setClickable(true);
                        holder.ivPicture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // fromCache supplies a local copy when one exists. If the result
                                // is still an http link, playback streams it and a background save
                                // into the Movies directory starts. The file name is the model
                                // name, with ".type" appended unless the name already ends with
                                // the type: "clip" plus "mp4" becomes "clip.mp4", while "clip.mp4"
                                // stays as it is. fileNameOf then keeps only the last path
                                // segment.
                                String mUri = Tool.fromCache(uri);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
                                intent.setDataAndType(Uri.parse(mUri), "video/mp4");

                                // Checks that some installed app can play video/mp4 before
                                // starting it, and shows an alert instead when none can.
                                if (intent.resolveActivity(act.getPackageManager()) != null) {
                                    act.startActivity(intent);
                                    if (mUri.startsWith("http"))
                                        App.tm.exec(new SaveFileRunnable(uri, fileNameOf(msg.getModel().optString("name", "") + (msg.getModel().optString("name", "")
                                                .endsWith(msg.getModel().optString("type", "")) ? "" : "." + msg.getModel().optString("type", "")))
                                                , Environment.DIRECTORY_MOVIES, null));
                                } else
                                    Tool.showAlert(act, act.getString(R.string.error), act.getString(R.string.no_app_can_open_video));
                            }
                        });
                        holder.ivVideoOverview.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
            }
        } else {
            // Still sending: half opacity, no time label and no click handler.
            holder.ivPicture.setAlpha(0.5f);

            if (holder.tvMsgTime != null)
                holder.tvMsgTime.setVisibility(View.GONE);

            // loadImageSync returns only after the image has been read and decoded, so the local
            // picture is loaded on the thread doing the bind.
            if (!isVideo)
                holder.ivPicture.setImageBitmap(ImageLoader.getInstance().loadImageSync(proceedLink(uri, uri)));
            else {
                holder.pbLoader.setVisibility(View.GONE);
                holder.ivVideoOverview.setVisibility(View.VISIBLE);
                holder.ivPicture.setImageDrawable(act.getResources().getDrawable(R.drawable.play_preview));
            }
        }

        holder.rlImageBody.setVisibility(View.VISIBLE);
    }

    private void bindSticker(final VHMsg holder, final FMessage msg) {

        holder.vMsgBody.setBackgroundColor(Color.TRANSPARENT);
        holder.ivPicture.setOnClickListener(null);

        holder.ivPicture.setAlpha(1f);
        holder.ivPicture.setAdjustViewBounds(true);
        // A sticker keeps its own aspect ratio, replacing the fixed heights that file and media
        // rows set on this recycled view.
        holder.ivPicture.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

        String id = msg.getModel().optString("id");

        // A missing or empty sticker id falls back to a fixed default sticker name.
        if (id == null || id.length() == 0)
            id = "dog_wink";

        // An id that is already an http link is used as it is; any other id becomes a PNG under a
        // fixed sticker base address.
        final String uri = id.startsWith("http") ? id : "https://static.example/stickers/" + id + ".png";

        final String stickerName = id;

        ImageLoader.getInstance().loadImage(uri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                // While the remote image loads, a bundled drawable with the same name is shown if
                // one exists; getIdentifier returns 0 when there is none, and the row then stays
                // blank until the remote image arrives.
                final int idDrawable = act.getResources().getIdentifier(stickerName, "drawable", act.getPackageName());
                if (idDrawable != 0)
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.ivPicture.setImageResource(idDrawable);
                        }
                    });
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    holder.ivPicture.setImageBitmap(bitmap);
                    // The width is set to twice the bitmap's pixel width; a 128 px bitmap gives a
                    // 256 px wide view.
                    holder.ivPicture.getLayoutParams().width = 2 * bitmap.getWidth();
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
        if (holder.tvMsgTime != null) {
            holder.tvMsgTime.setVisibility(View.VISIBLE);
            holder.tvMsgTime.setText(msg.getCreatedNormalize());
        }

        holder.rlImageBody.setVisibility(View.VISIBLE);
    }

    /**
     * The progress listener shows elapsed time as mm:ss followed by the small grey creation time.
     * For example, 75500 ms gives 75 s, shown as "01:15". It is posted to the UI thread because
     * the media controller calls it from elsewhere.
     */
    private void bindAudio(final VHMsg holder, final FMessage msg) {
        final SenderMediaController.IChangePosition cpListener = new SenderMediaController.IChangePosition() {
            @Override
            public void changePosition(final int millis) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.tvTime.setText(TextUtils.concat(String.format("%02d:%02d", millis / 1000 / 60, (millis / 1000) % 60), getSpannableTime(msg)));
                    }
                });
            }
        };

        // Only the active message reattaches the listener on rebind. Every other row is reset to
        // not playing in its model, which keeps the click handler's toggle consistent with the
        // icon shown.
        if (activeMessgeSId != null && activeMessgeSId.equals(msg.getServerId())) {
            SenderMediaController.getInstance().setChangePosition(cpListener);
            holder.ivPlay.setImageResource(R.drawable._pause_s);
        } else {
            holder.ivPlay.setImageResource(R.drawable._play_s);
            setModel(msg, false);
        }

        // "length" is in seconds, and the int cast applies before the division. 125.7 becomes 125,
        // shown as "02:05".
        if (msg.getModel().has("length"))
            holder.tvTime.setText(TextUtils.concat(String.format("%02d:%02d", (int) msg.getModel().optDouble("length") / 60, (int) msg.getModel().optDouble("length") % 60), getSpannableTime(msg)));

        holder.ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A model with no "isPlay" key counts as playing, so the tap stops playback. The
                // stop path clears the active id, stops the controller, detaches both listeners
                // and marks the model as not playing.
                if (!msg.getModel().has("isPlay") || msg.getModel().optBoolean("isPlay", false)) {
                    setActiveMessgeSId(null);
                    SenderMediaController.getInstance().stop();
                    ((ImageView) v).setImageResource(R.drawable._play_s);
                    SenderMediaController.getInstance().setChangePosition(null);
                    SenderMediaController.getInstance().setFinishSound(null);
                    setModel(msg, false);
                } else {
                    // Start path: the active id is recorded first so that rebinding shows the
                    // pause state. The source is read from the cache when available, and the
                    // finish callback resets the icon only if this message is still marked as
                    // playing.
                    setActiveMessgeSId(msg.getServerId());
                    ((ImageView) v).setImageResource(R.drawable._pause_s);
                    SenderMediaController controller = SenderMediaController.getInstance();
                    controller.setSource(Tool.fromCache(msg.getModel().optString("url")));
                    controller.setFinishSound(new SenderMediaController.IFinishSound() {
                        @Override
                        public void finish() {
                            if (msg.getModel().optBoolean("isPlay", false)) {
                                setActiveMessgeSId(null);
                                holder.ivPlay.setImageResource(R.drawable._play_s);
                                setModel(msg, false);
                            }
                        }
                    });

                    controller.setChangePosition(cpListener);
                    setModel(msg, true);
                }
            }
        });

        holder.llPlayer.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the play flag in the message's in-memory JSON model, where bindAudio and the click
     * handler read it back; a JSONException is reported to tracking and not rethrown.
     */
    private void setModel(FMessage msg, boolean opt) {
        try {
            msg.getModel().put("isPlay", opt);
        } catch (JSONException e) {
            App.track(e);
        }
    }

    /**
     * An empty text is replaced by a placeholder string drawn in dark grey. A single smiley on API
     * 16 or later is drawn at size 72 and centered; any other text uses size 18, left aligned,
     * with smileys converted by Tool.parseSmiles.
     */
    private void bindText(VHMsg holder, int position, FMessage msg) {
        String text = msg.getStringMessage();

        if (text == null || text.isEmpty()) {
            text = act.getString(R.string.emptyMessage);
            holder.tvTextMsg.setTextColor(Color.DKGRAY);
        }

        if (Tool.isSingleSmile(text.trim()) && Build.VERSION.SDK_INT > 15) {
            holder.tvTextMsg.setTextSize(72);
            holder.tvTextMsg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            if (holder.tvMsgTime != null) {
                holder.tvMsgTime.setVisibility(View.VISIBLE);
                holder.tvMsgTime.setText(msg.getCreatedNormalize());
            }

            holder.tvTextMsg.setText(text);
        } else {
            holder.tvTextMsg.setTextSize(18);
            holder.tvTextMsg.setGravity(Gravity.LEFT);

            if (holder.tvMsgTime != null) {
                holder.tvMsgTime.setVisibility(View.VISIBLE);
                holder.tvMsgTime.setText(msg.getCreatedNormalize());
                holder.tvMsgTime.setBackgroundResource(android.R.color.transparent);
            }

            holder.tvTextMsg.setText(Tool.parseSmiles(text));
        }

        // Encrypted messages get a side-specific locked bubble and the lock icon; when decryption
        // failed, an error string replaces the shown text, while the long-press menu still works
        // with the original string.
        if (msg.isEncrypted()) {
            if (getItemViewType(position) == 2)
                holder.vMsgBody.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bg_crypto_booble_opponent));
            else
                holder.vMsgBody.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bg_crypto_booble_my));

            holder.lock.setVisibility(View.VISIBLE);
            if (!msg.isDecrypted())
                holder.tvTextMsg.setText(R.string.decrypt_message_error);
        }

        // Runs after the encryption block, so an operator-only bubble replaces a locked one.
        if (msg.isToOperators()) {
            if (getItemViewType(position) == 2)
                holder.vMsgBody.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bg_only_for_operator_opponent));
            else
                holder.vMsgBody.setBackgroundDrawable(act.getResources().getDrawable(R.drawable.bg_only_for_operator_my));
        }

        // The listener holds the position and text from this bind; it reads the message at that
        // position again when the long press happens.
        holder.vMsgBody.setOnLongClickListener(new LongTapListener(position, text));
        holder.tvTextMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Position 0 is the title header. It shows the "chat with you" prefix, then a space and the
     * title, with the span bolding from the prefix length to the end, so the space and the title
     * are bold. An empty title hides that block. Every other position shows only the date text.
     */
    private void bindHeader(VHNotification holder, int position) {
        // SET FIXED HEADER
        if (position == 0) {
            String prefix = act.getString(R.string.chat_with_you);
            if (!Tool.isEmptyString(((ChatHeader) getMessage(position)).getHeader())) {
                Spannable spannable = new SpannableString(prefix + " " + ((ChatHeader) getMessage(position)).getHeader());
                spannable.setSpan(
                        new StyleSpan(android.graphics.Typeface.BOLD),
                        prefix.length(), spannable.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvChatWith.setText(spannable);
                holder.itemView.findViewById(R.id.vHeaderNotification).setVisibility(View.VISIBLE);
            } else
                holder.itemView.findViewById(R.id.vHeaderNotification).setVisibility(View.GONE);

            holder.itemView.findViewById(R.id.vHeaderDate).setVisibility(View.GONE);

        } else {
            holder.tvDate.setText(((ChatHeader) getMessage(position)).getHeader());
            holder.itemView.findViewById(R.id.vHeaderNotification).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.vHeaderDate).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Keeps only the part after the last '/' or '\', so "a/b\c.mp4" becomes "c.mp4"; a result of
     * "." or ".." becomes empty.
     */
    private static String fileNameOf(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }

    private String proceedLink(String iUrl, String uri) {

        if (!Tool.isEmptyString(iUrl) && iUrl.startsWith("/")) {
            File file = new File(iUrl);
            if (!file.isFile())
                iUrl = uri;
            else
                iUrl = "file://" + iUrl;
        } else
            iUrl = Tool.getEncodedUrl(iUrl);

        return iUrl;
    }

    /**
     * Three spaces of padding, then the creation time at 10 dip (the true flag selects dip units)
     * in the hint grey color, to be appended after the playback time.
     */
    private SpannableString getSpannableTime(final FMessage msg) {
        SpannableString span = new SpannableString("   " + msg.getCreatedNormalize());
        span.setSpan(new AbsoluteSizeSpan(10, true), 0, span.length(), 0);
        span.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.hint_grey)), 0, span.length(), 0);
        return span;
    }

    /**
     * Dims an unsent bubble to 35% opacity and disables it while the message is pending.
     */
    private void showRetry(VHMsg holder, final FMessage msg) {
        holder.vMsgBody.setEnabled(false);
        holder.vMsgBody.setAlpha(0.35f);
    }

    /**
     * Restores the normal state that showRetry changed, and hides the spinner.
     */
    private void hideRetry(VHMsg holder) {
        holder.pbLoader.setVisibility(View.GONE);
        holder.vMsgBody.setEnabled(true);
        holder.vMsgBody.setAlpha(1f);
    }

    /**
     * A cached view is reused only when the stored model text at this position equals the current
     * one. After disableView or refreshView changes the model and the row is notified, the
     * comparison fails and the form is rendered again. A message whose view is empty is skipped.
     */
    private void renderViewRobot(final VHRobot holder, final int position) {
        final FMessage msg = getMessage(position);
        if (msg != null)
            if (msg.getView() != null) {
                View v;
                String viewModel = msg.getView().toString();
                // Checking whether view of this message has been rendered before
                if (isViewCached(viewModel, position)) {
                    v = cachedViews.get(position).getView();
                } else if (msg.getView() != null && msg.getView().length() > 0) {
                    v = getRenderedView(msg, position);
                } else
                    return;
                // The view is cached again even when it came from the cache, which detaches it
                // from the container of its previous holder.
                cacheView(v, viewModel, position);
                // The old form is removed first; the rendered view carries its own layout params
                // when the renderer or the fallback set them.
                holder.rlContent.removeAllViews();
                if (v.getLayoutParams() != null)
                    holder.rlContent.addView(v, v.getLayoutParams());
                else
                    holder.rlContent.addView(v);
            }
    }

    /**
     * Builds the form view with callbacks. doSend disables the submitted inputs, gives the message
     * a time-based server id, saves it and posts a SendFormRequest on the Bus. doAction passes the
     * message and its class to ActionExecutor. Any exception from rendering, including a null
     * renderer after clearRenderer, is tracked, and a centered "unknown form" view is used
     * instead.
     */
    private View getRenderedView(final FMessage msg, final int position) {

        // Captured before doSend can overwrite the server id, so refreshForm can still find rows
        // by the id the form was rendered with.
        final String msgServerId = msg.getServerId();
        View v = null;

        try {
            v = render.makeView(msg.getView(), new FMLRenderer.SendListener() {

                                    @Override
                                    public void doSend(JSONObject data) {
                                        msg.setView(FMLRenderer.disableView(msg.getView(), data));
                                        msg.setServerId(String.valueOf(System.currentTimeMillis()));
                                        DbHelper.getInstance().setFMessage(msg);
                                        Bus.getInstance().post(new SendFormRequest(data, msg.getFormClass(), mDialog.getChatId(), msg.getProcId()));
                                    }

                                    @Override
                                    public void doAction(String oper, final JSONObject data, Map<String, Object> params, final FMLRenderer.ActionProcessListener apl) {
                                        params.put("message", msg);

                                        // A "class" supplied by the form is kept; the message's
                                        // own form class is only the default.
                                        if (!params.keySet().contains("class"))
                                            params.put("class", msg.getFormClass());

                                        // Each action sets the executor's listener just before
                                        // exec, so the results are reported to callbacks that
                                        // refer to this message and this position.
                                        actionExecutor.setOnActionListener(new ActionExecutor.OnActionFinished() {
                                            @Override
                                            public void onActionFinished(boolean disableForm) {
                                                if (disableForm)
                                                    msg.setView(FMLRenderer.disableView(msg.getView(), data));
                                                apl.onProcess(disableForm);

                                                act.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The position captured when the form was rendered
                                                        // is refreshed, which triggers re-rendering because
                                                        // the model text has changed.
                                                        notifyItemChanged(position);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void refreshForm() {
                                                act.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Finds the first message with the form's original
                                                        // server id and replaces its view with this
                                                        // message's view refreshed with the action data.
                                                        for (int i = 0; i < MsgListAdapter.this.data.size(); i++) {
                                                            FMessage nMsg = MsgListAdapter.this.data.get(i);
                                                            if (nMsg.getServerId() != null && nMsg.getServerId().equals(msgServerId) && msg != null) {
                                                                App.log("refresh msg by serv id: " + msgServerId);
                                                                nMsg.setView(FMLRenderer.refreshView(msg.getView(), data));

                                                                final int msgPosition = i;
                                                                act.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        notifyItemChanged(msgPosition);
                                                                    }
                                                                });
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });

                                        actionExecutor.exec(data, oper, params);
                                    }
                                }
            );
        } catch (Exception e) {
            App.track(e);
        }
        if (v == null) {
            v = LayoutInflater.from(act).inflate(R.layout.view_unknown_form, null, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            v.setLayoutParams(params);
        }
        return v;
    }

    /**
     * An index outside the list yields a new empty FMessage instead of throwing, so callers near
     * the list edges receive a non-header placeholder.
     */
    private FMessage getMessage(int position) {
        FMessage message;
        try {
            message = data.get(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            message = new FMessage();
        }
        return message;
    }

    /**
     * The candidate string goes through the same root-name stripping as the stored one, by
     * wrapping it in a throwaway CachedViewHolder before comparing.
     */
    private boolean isViewCached(String viewModel, int position) {
        return cachedViews.get(position) != null
                && cachedViews.get(position).getViewModel().equals(new CachedViewHolder(null, viewModel).getViewModel()); // stored without the root name
    }

    /**
     * A View can have only one parent, so the container it sits in is emptied before the view is
     * stored for later reattachment.
     */
    private void cacheView(View v, String viewModel, int position) {
        if (v.getParent() != null)
            ((ViewGroup) v.getParent()).removeAllViews();
        cachedViews.put(position, new CachedViewHolder(v, viewModel));
    }

    /**
     * True when the last item is not a header and its form class starts with "contact.contact.";
     * getLastMessage uses this to skip such a trailing form.
     */
    public boolean isLastMsgIsCompanyForm() {
        boolean b = false;
        if (data != null && data.size() != 0) {
            FMessage message = getMessage(data.size() - 1);

            if (!(message instanceof ChatHeader))
                b = message.getFormClass().startsWith("contact.contact.");
        }

        return b;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * Returns true only when a new message was inserted and ends up at the very end after sorting;
     * with 10 items, index 9 returns true and index 8 returns false. An equal message already
     * present is ignored. A message that matches an existing one by id is replaced in place. Any
     * exception is tracked and reported as false.
     */
    public boolean addMessage(final FMessage msg) {
        boolean isAdded = false;
        try {
            if (data == null)
                data = new ArrayList<>();

            if (data.contains(msg)) {
                isAdded = false;
            } else {
                final int pos = getMsgPosition(msg);
                if (pos != -1) {
                    data.set(pos, msg);
                    notifyItemChanged(pos);
                } else {
                    // A day or invite header has to be added before the message, so that the
                    // header's timestamp sorts ahead of it.
                    tryAddHeader(msg);

                    // Header-type messages are represented only by the ChatHeader that
                    // tryAddHeader adds, never stored themselves.
                    if (!msg.isHeader()) {
                        data.add(msg);
                        FMessage.sort(data);
                        int pos1 = getMsgPosition(msg);
                        notifyItemInserted(pos1);
                        if (pos1 > data.size() - 2) {
                            isAdded = true;
                        }
                    }
                }

            }
        } catch (Exception e) {
            App.track(e);
        }
        return isAdded;
    }

    /**
     * An existing item matches when any of these holds: same local id; same server id; its server
     * id equals the incoming link id; or both share the same non-blank link id. Headers are
     * skipped, and the result is the first matching index or -1.
     */
    private int getMsgPosition(FMessage msg) {
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                FMessage m = data.get(i);
                if (m instanceof ChatHeader)
                    continue;
                if ((m.getId() != null && m.getId().equals(msg.getId()))
                        || (m.getServerId() != null && m.getServerId().equals(msg.getServerId()))
                        || (m.getServerId() != null && m.getServerId().equals(msg.getLinkId()))
                        || (m.getLinkId() != null && !m.getLinkId().trim().isEmpty() && m.getLinkId().equals(msg.getLinkId())))
                    return i;
            }
            return -1;
        } else
            return -1;
    }

    /**
     * Acts only when the message is not older than the current last message. A new calendar day,
     * compared by year, month and day against the last message, adds a header labeled today,
     * yesterday, or day.month.year. For example, monthDay 5 with the zero-based month 2 gives
     * "05.03." followed by the four-digit year. The yesterday test requires the same month, so on
     * the first of a month the previous day gets a numeric label.
     */
    private void tryAddHeader(FMessage msg) {

        if (getLastMessage().getCreated() <= msg.getCreated()) {
            if (msg instanceof ChatHeader)
                return;
            int size = data.size();
            Time now = new Time();
            now.set(System.currentTimeMillis());
            Time timeCur = new Time();
            timeCur.set(msg.getCreated());
            Time timePrev = new Time();
            if (getLastMessage() != null)
                timePrev.set(getLastMessage().getCreated());
            if (!msg.isHeader() && (timeCur.year != timePrev.year ||
                    timeCur.month != timePrev.month ||
                    timeCur.monthDay != timePrev.monthDay)) {
                ChatHeader header;

                if (timeCur.monthDay == now.monthDay &&
                        timeCur.month == now.month &&
                        timeCur.year == now.year) {
                    header = new ChatHeader(act.getString(R.string.today));
                } else if (timeCur.monthDay == now.monthDay - 1 &&
                        timeCur.month == now.month &&
                        timeCur.year == now.year) {
                    header = new ChatHeader(act.getString(R.string.yesterday));
                } else
                    header = new ChatHeader(String.format("%02d.%02d.%d", timeCur.monthDay, timeCur.month + 1, timeCur.year));
                if (getLastMessage() != null) {
                    // One millisecond after the last message, so sorting places the header after
                    // it and ahead of the new message; the server id is copied from the last
                    // message.
                    header.setCreated(getLastMessage().getCreated() + 1);
                    header.setServerId(getLastMessage().getServerId());
                    data.add(header);

                    notifyItemRangeInserted(size, 1);
                    // The row before the insertion is refreshed as well, because its status-icon
                    // visibility depends on what follows it.
                    notifyItemRangeChanged(size - 1, 1);
                }
            } else if (msg.isHeader()) {
                // An invite or notice message is turned into a ChatHeader with its text, time and
                // server id, and added unless an equal header is already present.
                ChatHeader inviteHeader = new ChatHeader(msg.getStringMessage());
                inviteHeader.setCreated(msg.getCreated());
                inviteHeader.setServerId(msg.getServerId());
                if (!data.contains(inviteHeader)) {
                    data.add(inviteHeader);
                    notifyItemRangeInserted(size, 1);
                    notifyItemRangeChanged(size - 1, 1);
                }
            }
        }
    }

    /**
     * The list is copied, so the caller's list is not changed. The first element supplies
     * lastPacketId and firstMessageTime, which later history loads are compared against. A null
     * list clears the data. Everything runs on the UI thread, ending with a full refresh and a
     * scroll to the last row.
     */
    public void setMessages(final Dialog dialog, final List<FMessage> msgList, final RecyclerView rvChat) {
        mDialog = dialog;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msgList == null)
                    data = null;
                else {
                    if (msgList != null && msgList.size() > 0) {
                        lastPacketId = msgList.get(0).getServerId();
                        firstMessageTime = msgList.get(0).getCreated();
                    }
                    data = new ArrayList<>(msgList);

                    Time timeCur = null, timePrev = null, now = new Time();
                    now.set(System.currentTimeMillis());
                    // Date calculation
                    for (int i = 0; i < data.size(); i++) {
                        // Existing headers are skipped without touching timeCur, so the day
                        // comparison is always made against the previous real message.
                        if (getMessage(i) instanceof ChatHeader) continue;
                        FMessage msg = getMessage(i);
                        if (i == 0 || timeCur != null)
                            timePrev = timeCur;
                        timeCur = new Time();
                        timeCur.set(msg.getCreated());

                        // No date header is added when the item is first, follows a header, or
                        // falls on the same day as the previous message. In that branch only
                        // header-type messages change: each is replaced by a ChatHeader carrying
                        // its model's "text".
                        if (i != 0 && (
                                getMessage(i - 1) instanceof ChatHeader
                                        || timePrev == null
                                        || (timeCur.year == timePrev.year &&
                                        timeCur.month == timePrev.month &&
                                        timeCur.monthDay == timePrev.monthDay))) {

                            FMessage fm = getMessage(i);
                            if (fm.getModel() != null) {
                                ChatHeader header = new ChatHeader(fm.getModel().optString("text"));
                                header.setCreated(msg.getCreated());
                                header.setServerId(msg.getServerId());

                                if (fm.isHeader())
                                    data.set(i, header);
                            }
                        } else {
                            // Inserting at i moves the message to i+1. The next pass visits it
                            // again, finds a header just before it and adds nothing more. A
                            // date-labeled header is never added at index 0; the first message
                            // gets only a today or yesterday header.
                            ChatHeader header = null;
                            if (timeCur.monthDay == now.monthDay &&
                                    timeCur.month == now.month &&
                                    timeCur.year == now.year) {
                                header = new ChatHeader(act.getString(R.string.today));
                            } else if (timeCur.monthDay == now.monthDay - 1 &&
                                    timeCur.month == now.month &&
                                    timeCur.year == now.year) {
                                header = new ChatHeader(act.getString(R.string.yesterday));
                            } else if (i != 0) {
                                header = new ChatHeader(String.format("%02d.%02d.%d", timeCur.monthDay, timeCur.month + 1, timeCur.year));
                            }
                            if (header != null) {
                                header.setCreated(msg.getCreated());
                                header.setServerId(msg.getServerId());
                                data.add(i, header);
                            }
                        }
                    }
                    // The title header goes in last, at index 0, which is where bindHeader expects
                    // it.
                    if (mDialog.getName().length() > 0)
                        data.add(0, new ChatHeader(mDialog.getName()));
                    else
                        data.add(0, new ChatHeader("New chat"));
                }
                FMessage.sort(data);

                // Already running on the UI thread, and Activity.runOnUiThread runs the action at
                // once in that case, so the refresh and scroll happen immediately.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyDataSetChanged();
                        } catch (IllegalStateException ise) {
                            App.track(ise);
                        }
                        // Scrolls only when there is more than the title header, and jumps to the
                        // newest row.
                        if (getItemCount() > 1)
                            try {
                                rvChat.scrollToPosition(getFirstNewMessage());
                            } catch (IllegalStateException e) {
                                App.track(e);
                            }
                    }
                });
            }
        });
    }

    /**
     * Replaces the first non-header item whose local id equals oldId. There is no thread switch
     * here, so call it on the UI thread, as RecyclerView requires for notifications.
     */
    public void updateMessage(String oldId, FMessage newMessage) {
        for (int i = 0; i < data.size(); i++) {
            FMessage msg = getMessage(i);
            if (msg.isHeader())
                continue;
            if (msg.getId() != null && msg.getId().equals(oldId)) {
                data.set(i, newMessage);

                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Skips a trailing company form and returns the item before it; null when empty. When the only
     * item is such a form, index -1 falls outside the list and getMessage supplies an empty
     * FMessage.
     */
    public FMessage getLastMessage() {
        return data != null && data.size() > 0
                ? getMessage(data.size() - (isLastMsgIsCompanyForm() ? 2 : 1))
                : null;
    }

    public long getFirstMessageTime() {
        return firstMessageTime;
    }

    /**
     * Inserts an older history page after the title header. The list must be mutable, because
     * already-shown items are removed and headers are inserted into it. The page is rejected when
     * empty or when its first server id is not smaller than lastPacketId: with lastPacketId 500,
     * 480 is accepted and 500 is rejected. When no packet id is stored, the value is 0, so any
     * page with a positive first id is rejected.
     */
    public void addMessages(final List<FMessage> messages) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = messages == null ? -1 : messages.size() - 1; i >= 0; i--)
                    if (getMsgPosition(messages.get(i)) != -1) // already shown (from the history's own events)
                        messages.remove(i);
                if (messages == null || messages.size() == 0 ||
                        messages.get(0).getLongServerId() > getLastPacketId() ||
                        messages.get(0).getLongServerId() == getLastPacketId())
                    return;

                firstMessageTime = messages.get(0).getCreated();
                lastPacketId = messages.get(0).getServerId();

                Time timePrev = new Time();
                Time time = new Time();

                // Date calculation
                for (int i = 1; i < messages.size(); i++) {
                    timePrev.set(messages.get(i - 1).getCreated());
                    time.set(messages.get(i).getCreated());

                    if (messages.get(i).isHeader()) {
                        ChatHeader header = new ChatHeader(messages.get(i).getStringMessage());
                        header.setCreated(messages.get(i).getCreated());
                        header.setServerId(messages.get(i).getServerId());
                        messages.set(i, header);
                    }
                    if ((timePrev.month < time.month) ||
                            (timePrev.monthDay < time.monthDay) ||
                            (timePrev.year < time.year)) {
                        ChatHeader timeHeader = new ChatHeader(time);
                        timeHeader.setCreated(messages.get(i).getCreated());
                        timeHeader.setServerId(messages.get(i).getServerId());

                        messages.add(i, timeHeader);
                    }
                }

                FMessage.sort(messages);

                // Index 1 keeps the title header at position 0.
                data.addAll(1, messages);

                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemRangeInserted(1, messages.size());
                    }
                });
            }
        });
    }

    /**
     * Drops the form renderer; later form rows then fail inside getRenderedView and show the
     * fallback "unknown form" view.
     */
    public void clearRenderer() {
        render = null;
        System.gc();
    }

    /**
     * Parses the stored server id; a missing, empty or unparsable value gives 0, and a parse
     * failure is tracked.
     */
    public long getLastPacketId() {
        if (lastPacketId != null && !lastPacketId.isEmpty())
            try {
                return Long.parseLong(lastPacketId);
            } catch (Exception e) {
                App.track(e);
            }
        return 0;
    }

    /**
     * Replaces the first non-header item whose server id matches, ignoring case, and refreshes its
     * row on the UI thread; a null serverId is ignored.
     */
    public void updateMessageByServerId(final String serverId, final FMessage msg) {
        if (serverId != null)
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < data.size(); i++) {
                        FMessage fm = getMessage(i);
                        if (serverId.equalsIgnoreCase(fm.getServerId()) && !(fm instanceof ChatHeader)) {
                            data.set(i, msg);

                            final int position = i;
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyItemChanged(position);
                                }
                            });

                            break;
                        }
                    }
                }
            });
    }

    /**
     * Calls the pull callback whenever the scroll state changes while one of the first four
     * positions is visible, so a single gesture can call it more than once as the state moves
     * through dragging, settling and idle.
     */
    public RecyclerView.OnScrollListener getOnPullScrollListener(final LinearLayoutManager lm, final OnPullScrollListener pl) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (lm.findFirstVisibleItemPosition() < 4)
                    pl.onPullScroll();
            }
        };
    }

    /**
     * The newest message is always the last row, so the initial scroll targets the end of the
     * list.
     */
    private int getFirstNewMessage() {
        return getItemCount() - 1;
    }

    /**
     * Implemented by the screen to load older history when the pull listener fires.
     */
    public interface OnPullScrollListener {
        void onPullScroll();
    }

    /**
     * Builds a one-off menu dialog on long press. The items are copy, reply and share, plus delete
     * and edit for the current user's own messages younger than 1800000 ms (30 minutes). The click
     * handler maps menu indexes 0 to 4 to those items in that order, so the order of the name
     * arrays must not change.
     */
    private class LongTapListener implements View.OnLongClickListener {

        private int position;
        private FMessage msg;
        private String text;

        public LongTapListener(int position, String text) {
            super();

            this.position = position;
            this.msg = getMessage(position);
            this.text = text;
        }

        @Override
        public boolean onLongClick(final View fView) {
            boolean handled = false;
            // The message is read again at press time, because the list may have changed since
            // bind; a deleted message shows no menu.
            final FMessage tappedMessage = getMessage(position);
            if (!tappedMessage.isDeleted()) {
                // The pressed TextView is disabled while the menu is open, and is enabled again
                // when an item is chosen or the dialog is cancelled.
                if (fView instanceof TextView)
                    fView.setEnabled(false);
                ListView listView = new ListView(act);
                final String itemNames[];
                if (System.currentTimeMillis() - tappedMessage.getCreated() < 1800000 && tappedMessage.getFrom().equals(App.getInstance().getMyUserId())) {
                    itemNames = new String[]{
                            act.getString(R.string.copy),
                            act.getString(R.string.reply),
                            act.getString(R.string.share),
                            act.getString(R.string.delete),
                            act.getString(R.string.edit)
                    };
                } else {
                    itemNames = new String[]{
                            act.getString(R.string.copy),
                            act.getString(R.string.reply),
                            act.getString(R.string.share)
                    };
                }

                listView.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, itemNames));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        fView.setEnabled(true);
                        // Dismisses the dialog held in the adapter field, which is the one created
                        // below for this press.
                        dialog.dismiss();
                        if (position == 0) {
                            ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip;
                            clip = ClipData.newPlainText("Sender msg", text);
                            clipboard.setPrimaryClip(clip);
                        } else if (position == 1) {
                            ((AcChat) act).setText((1 == getItemViewType(LongTapListener.this.position) ?
                                    "Me" : DbHelper.getInstance().findChatUserById(msg.getFrom(), false, 103).getName()) + ": " + text);
                        } else if (position == 2) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            sendIntent.setType("text/plain");
                            act.startActivity(sendIntent);
                        } else if (position == 3) {
                            // Delete works only on the current user's messages. When the database
                            // reports a deleted row, the message loses its encryption flag and
                            // content, is put back at the same position, and a MsgEditRequest is
                            // posted; otherwise a toast tells the user it could not be deleted.
                            FMessage msg = getMessage(LongTapListener.this.position);
                            if (!(msg instanceof ChatHeader) && msg.getFrom() != null && msg.getFrom().equals(App.getInstance().getMyUserId())) {
                                if (DbHelper.getInstance().deleteMessage(msg) > 0) {
                                    msg.setEncrypted(false);
                                    msg.setModel(new JSONObject());

                                    data.set(LongTapListener.this.position, msg);
                                    if (data.size() == LongTapListener.this.position)
                                        DbHelper.getInstance().setFMessage(data.get(data.size() - 1));
                                    notifyItemChanged(LongTapListener.this.position);
                                    Bus.getInstance().post(new MsgEditRequest(msg));
                                } else
                                    Tool.showToast(act, act.getString(R.string.cant_delete_message));
                            }
                        } else if (position == 4) {
                            // Edit hands the current user's message to AcChat for editing.
                            FMessage newMsg = getMessage(LongTapListener.this.position);
                            if (!(newMsg instanceof ChatHeader) && newMsg.getFrom() != null && newMsg.getFrom().equals(App.getInstance().getMyUserId()))
                                ((AcChat) act).editMsg(newMsg);
                        }
                    }
                });
                dialog = new AlertDialog.Builder(act)
                        .setView(listView)
                        .create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fView.setEnabled(true);
                    }
                });

                dialog.show();
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Shared holder for both bubble layouts; findViewById returns null for any id a layout lacks,
     * which is why renderers null-check fields such as ivStatus and tvMsgTime.
     */
    class VHMsg extends RecyclerView.ViewHolder {

        ViewGroup parent;
        TextView tvTime, tvDescription;
        ImageView ivPicture, ivStatus;
        View vMsgBody;
        TextView tvMsgTime;
        ImageView ivAvatar;
        TextView tvUserName;
        RelativeLayout rlImageBody;
        LinearLayout llPlayer;
        ProgressBar pbLoader;
        ImageView ivPlay;
        TextView tvTextMsg;
        LinearLayout llLocation;
        TextView tvLocation;
        ImageView ivVideoOverview;
        ImageView lock;


        public VHMsg(View itemView) {
            super(itemView);

            parent = (ViewGroup) itemView;
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            ivPicture = (ImageView) itemView.findViewById(R.id.ivPicture);
            ivStatus = (ImageView) itemView.findViewById(R.id.ivStatus);
            vMsgBody = itemView.findViewById(R.id.vMsgBody);
            tvMsgTime = (TextView) itemView.findViewById(R.id.tvMsgTime);
            ivAvatar = (ImageView) itemView.findViewById(R.id.ivAvatar);
            tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
            rlImageBody = (RelativeLayout) itemView.findViewById(R.id.rlImageBody);
            llPlayer = (LinearLayout) itemView.findViewById(R.id.llPlayer);
            pbLoader = (ProgressBar) itemView.findViewById(R.id.pbLoader);
            ivPlay = (ImageView) itemView.findViewById(R.id.ivPlay);
            tvTextMsg = (TextView) itemView.findViewById(R.id.tvTextMsg);
            llLocation = (LinearLayout) itemView.findViewById(R.id.llLocation);
            tvLocation = (TextView) itemView.findViewById(R.id.tvLocation);
            ivVideoOverview = (ImageView) itemView.findViewById(R.id.ivVideoOverview);
            lock = (ImageView) itemView.findViewById(R.id.ivLock);
        }

        /**
         * Clears the picture and hides every optional block; avatar, name and status are left to
         * the grouping and status code, which always set them.
         */
        public void hideAll() {

            if (ivPicture != null)
                ivPicture.setImageResource(0);


            hide(tvTextMsg, llPlayer, rlImageBody, llLocation, ivVideoOverview, pbLoader,
                    tvMsgTime, tvDescription, lock);
        }

        private void hide(View... args) {
            for (View v : args)
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
        }
    }

    /**
     * rlContent is the container where renderViewRobot places the rendered form view.
     */
    class VHRobot extends RecyclerView.ViewHolder {
        FrameLayout rlContent;

        public VHRobot(View itemView) {
            super(itemView);
            rlContent = (FrameLayout) itemView.findViewById(R.id.rlContent);
        }
    }

    /**
     * Header row; which of its blocks is visible is decided in bindHeader by position.
     */
    class VHNotification extends RecyclerView.ViewHolder {

        TextView tvDate;
        TextView tvChatWith;

        public VHNotification(View itemView) {
            super(itemView);

            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            tvChatWith = (TextView) itemView.findViewById(R.id.notification_chat_with);
        }
    }

    /**
     * A rendered form view with the model string it came from, stored in normalized form so cache
     * checks ignore a trailing root name.
     */
    class CachedViewHolder {

        private View view;
        private String viewModel;

        public CachedViewHolder(View view, String viewModel) {
            this.view = view;
            this.viewModel = viewModel;
            // Drop the trailing root name from the stored view model
            if (viewModel.endsWith(",\"name\":\"root\"}"))
                this.viewModel = viewModel.replace(",\"name\":\"root\"}", "}");
        }

        public View getView() {
            return view;
        }

        public String getViewModel() {
            return viewModel;
        }
    }
}
