/*
 * Chat participant record with a role, a user id and a display name, built empty, from values, or
 * from a JSONObject. Equality and hashing use only role and userId, so two members that differ
 * only in name are equal. isOperator, isCompany and isUser compare the role case-insensitively and
 * return false for a null role.
 */
package mobi.evvato.model;

import org.json.JSONObject;

public class ChatMember {
    private String role;
    private String userId;
    /**
     * Starts non-null, so the no-argument constructor leaves name set while role and userId stay
     * null.
     */
    private String name = "";

    public ChatMember() {
    }

    public ChatMember(String userId, String role, String name) {
        this.userId = userId;
        this.role = role;
        this.name = name;
    }

    /**
     * optString falls back to an empty string for absent keys, so fields read here are never null.
     */
    public ChatMember(JSONObject jo) {
        this.role = jo.optString("role");
        this.userId = jo.optString("userId");
        this.name = jo.optString("name");
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatMember member = (ChatMember) o;
        // Null-safe comparison: two null roles match, and a null role never matches a non-null
        // one; userId is checked the same way.
        return !(role != null ? !role.equals(member.role) : member.role != null) &&
                !(userId != null ? !userId.equals(member.userId) : member.userId != null);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses, so equal members get equal hashes; name
        // is left out here as it is in equals.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + (role != null ? role.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ChatMember{" +
                "name='" + name + '\'' +
                "userId='" + userId + '\'' +
                ", role='" + role + '\'' +
                '}';
    }

    public boolean isOperator() {
        return role != null && role.equalsIgnoreCase("operator");
    }

    public boolean isCompany() {
        return role != null && role.equalsIgnoreCase("company");
    }

    public boolean isUser() {
        return role != null && role.equalsIgnoreCase("user");
    }
}
