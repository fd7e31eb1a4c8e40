/*
 * Builds a serializable view of a login response. The token is read, and the nested user object
 * supplies the id, the role and the list of allowed paths from which the access checks are
 * answered. Key names live in static fields, exposed both by static getters and by the companion
 * instance that forwards to them.
 */
package config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserSession implements Serializable {
    private static String dataKey = "data";
    private static String idKey = "_id";
    private static String tokenKey = "token";
    private static String userKey = "user";
    private static String isActiveKey = "isActive";
    private static String firstNameKey = "firstName";
    private static String roleIdKey = "roleId";
    private static String allowedPathsKey = "allowedPaths";

    public static final String getDataKey() {
        return dataKey;
    }

    public static final String getIdKey() {
        return idKey;
    }

    public static final String getTokenKey() {
        return tokenKey;
    }

    public static final String getUserKey() {
        return userKey;
    }

    public static final String getIsActiveKey() {
        return isActiveKey;
    }

    public static final String getFirstNameKey() {
        return firstNameKey;
    }

    public static final String getRoleIdKey() {
        return roleIdKey;
    }

    public static final String getAllowedPathsKey() {
        return allowedPathsKey;
    }

    /**
     * A single shared forwarder to the static key getters; SessionAccessors has a private
     * constructor, so outside code cannot create another.
     */
    public static final SessionAccessors companion = new SessionAccessors();

    public UserSession(JSONObject session) {
        // With no session, or no user object inside it, userId stays null, roleId 0 and isAdmin
        // false, so role 0 alone does not mean an administrator.
        if (session == null) {
            return;
        }

        session.optString(tokenKey);
        JSONObject user = session.optJSONObject(userKey);

        if (user != null) {
            this.userId = user.optString(idKey);
            user.optString(firstNameKey);
            user.optBoolean(isActiveKey);
            // optInt gives 0 when "roleId" is missing, so a user without one is treated as an
            // administrator.
            this.roleId = user.optInt(roleIdKey);
            this.allowedPaths = user.optJSONArray(allowedPathsKey);
            this.allowedPathList = this.parseAllowedPaths(this.allowedPaths);
            // Role 0 marks an administrator.
            this.isAdmin = this.roleId == 0;
        }
    }

    /**
     * Returns null for a missing or empty array; each element goes through optString, so a number
     * 5 becomes "5".
     */
    private final List<String> parseAllowedPaths(JSONArray arr) {
        if (arr == null || arr.length() == 0) {
            return null;
        }

        List<String> paths = new ArrayList<>();
        int length = arr.length();

        for (int i = 0; i < length; ++i) {
            paths.add(arr.optString(i));
        }
        return paths;
    }

    public final String getUserId() {
        return this.userId;
    }

    /**
     * Exact, case-sensitive match against the stored list, and a null or empty list answers false;
     * for example, hasPath("CompanySettings") on ["companySettings"] is false.
     */
    private final boolean hasPath(String path) {
        if (this.allowedPathList != null) {
            List<String> paths = this.allowedPathList;
            if (paths.size() > 0) {
                if (paths.indexOf(path) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    public final int getRoleId() {
        return this.roleId;
    }

    public final boolean hasCompanySettings() {
        return this.hasPath("CompanySettings");
    }

    public final boolean hasApartmentsList() {
        return this.hasPath("ApartmentsList");
    }

    /**
     * Payments are open to administrators (role 0); the payments state is the role, 0 allowing them.
     */
    public final boolean hasPayments() {
        return this.isAdmin;
    }

    public final int getPaymentsState() {
        return this.roleId;
    }

    public final boolean isAdmin() {
        return this.isAdmin;
    }

    private String userId;
    private int roleId;
    /**
     * Keeps the raw array beside allowedPathList, the list of strings built from it that hasPath
     * searches.
     */
    private JSONArray allowedPaths;
    private List<String> allowedPathList;
    private boolean isAdmin;

    public static final class SessionAccessors {
        public final String getDataKey() {
            return UserSession.getDataKey();
        }

        public final String getIdKey() {
            return UserSession.getIdKey();
        }

        public final String getTokenKey() {
            return UserSession.getTokenKey();
        }

        public final String getUserKey() {
            return UserSession.getUserKey();
        }

        public final String getIsActiveKey() {
            return UserSession.getIsActiveKey();
        }

        public final String getFirstNameKey() {
            return UserSession.getFirstNameKey();
        }

        public final String getRoleIdKey() {
            return UserSession.getRoleIdKey();
        }

        public final String getAllowedPathsKey() {
            return UserSession.getAllowedPathsKey();
        }

        private SessionAccessors() {
        }
    }
}
