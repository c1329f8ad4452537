package mobi.evvato.model;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.tool.Tool;

/** A chat as the dialog table keeps it: p2p (chat id "user+" + peer id) or a group, with its members. */
public class Dialog {
    private String chatId;
    private boolean p2p;
    private boolean company;
    private boolean favorite;
    private boolean block;
    private boolean deleted;
    private boolean mute;
    private String name = "";
    private String lastMessage = "";
    private long lastMsgTime;
    private String iconUrl;
    private String key;
    private String desc;
    private String type;
    private int status = 4;
    private int countUnread;
    private String companyId = "";
    private List<ChatMember> members = new ArrayList<ChatMember>();
    private List<FMessage> history;

    public Dialog() {
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public boolean isP2p() {
        return p2p;
    }

    public void setP2p(boolean p2p) {
        this.p2p = p2p;
    }

    public boolean isCompany() {
        return company;
    }

    public void setIsCompany(boolean company) {
        this.company = company;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isBlock() {
        return block;
    }

    public void setBlock(boolean block) {
        this.block = block;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage == null ? "" : lastMessage;
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCountUnread() {
        return countUnread;
    }

    public void setCountUnread(int countUnread) {
        this.countUnread = countUnread;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId == null ? "" : companyId;
    }

    public List<ChatMember> getMembers() {
        return members;
    }

    public void setMembers(List<ChatMember> members) {
        this.members = members == null ? new ArrayList<ChatMember>() : members;
    }

    public void setHistory(List<FMessage> history) {
        this.history = history;
    }

    /** An operator chat: a user talking to a company's operators. */
    public boolean isOperator() {
        return "oper".equals(type);
    }

    /** The peer of a p2p chat: the member who isn't me, else the id in the chat id. */
    public String getP2pUserId() {
        for (ChatMember cm : members) {
            if (!cm.isOperator() && !Tool.isMyUserId(cm.getUserId()))
                return cm.getUserId();
        }
        return chatId != null && chatId.startsWith("user+") ? chatId.substring("user+".length()) : chatId;
    }

    @Override
    public String toString() {
        return "Dialog{" +
                "chatId='" + chatId + '\'' +
                ", name='" + name + '\'' +
                ", p2p=" + p2p +
                ", company=" + company +
                ", type='" + type + '\'' +
                ", companyId='" + companyId + '\'' +
                ", favorite=" + favorite +
                ", block=" + block +
                ", mute=" + mute +
                ", deleted=" + deleted +
                ", status=" + status +
                ", countUnread=" + countUnread +
                ", lastMsgTime=" + lastMsgTime +
                ", members=" + members +
                '}';
    }
}
