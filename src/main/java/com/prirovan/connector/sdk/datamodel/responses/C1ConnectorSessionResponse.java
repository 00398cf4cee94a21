/*
 * The nested holders follow the body's shape, so the user id is reached as
 * getSession().getUser().getId(). Any step may be null when that part is missing.
 */
package com.prirovan.connector.sdk.datamodel.responses;

/**
 * A global or service session: {"session": {"id": ..., "user": {"id": ...}}}.
 */
public class C1ConnectorSessionResponse {

    private Session session;

    public Session getSession() {
        return session;
    }

    /**
     * Static, so instances can be created without an outer response object.
     */
    public static class Session {

        private String id;
        private User user;

        public String getId() {
            return id;
        }

        public User getUser() {
            return user;
        }
    }

    public static class User {

        private String id;

        public String getId() {
            return id;
        }
    }
}
