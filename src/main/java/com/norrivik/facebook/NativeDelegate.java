/*
 * Gives Java code static entry points into native code: each public On method calls the private
 * native method it pairs with, passing its arguments by position and returning the native boolean
 * where there is one. No argument is checked or converted on the way, so the native side gets
 * exactly what the caller passed, nulls included.
 */
package com.norrivik.facebook;

@SuppressWarnings("unused")
public class NativeDelegate {

    //cpp methods

    private static native void UpdateLikesCount(int op_id);

    private static native void UpdatePageLikedInfo(boolean liked);

    /**
     * The native result becomes the return value of OnLogin.
     */
    private static native boolean Login(int op_id, int error);

    private static native void Logout(int op_id, int error);

    private static native void Posted(boolean successful, int op_id, int error);

    private static native void UsersInvited(boolean success, String invite_ids, int op_id, int error);

    private static native void SendRequest(boolean success, String request_id, String data, int op_id, int error);

    private static native void SendRequestToFriends(boolean success, String request_id, String to_user_ids, int op_id, int error);

    /**
     * Its boolean result is what OnRecieveNotify returns to its caller.
     */
    private static native boolean RecieveNotify(int notify_id, String message, String payload, int is_closed, int order);

    private static native void IsUserLikedGroupResponse(int op_id, String id, String data, int length, int error, boolean response);

    private static native void GetUserInfoResponse(int op_id, String data, int length, int error, String user_id,
                                                   String name, String gender, String email);

    private static native void GetUserGameFriendsResponse(int op_id, String data, int length, int error, Object[][] response);

    private static native void GetUserFriendsResponse(int op_id, String data, int length, int error, Object[][] response);

    private static native void GetGroupInfoResponse(int op_id, String data, int length, int error, String group_id,
                                                    String name, String link, int members, String picture);

    //java and cpp common methods

    public static void OnUpdatePageLikedInfo(boolean result) {
        UpdatePageLikedInfo(result);
    }

    public static boolean OnLogin(int op_id, int error) {
        return Login(op_id, error);
    }

    public static void OnLogout(int op_id, int error) {
            Logout(op_id, error);
    }

    public static void OnPosted(boolean successful, int op_id, int error) {
        Posted(successful, op_id, error);
    }

    public static void OnUsersInvited(boolean successful, String recipients, int op_id,  int error) {
        UsersInvited(successful, recipients, op_id, error);
    }

    /**
     * Arguments map by position, so responseJSON arrives as the native request_id and message as
     * data.
     */
    public static void OnSendRequest(boolean successful, String responseJSON, String message,int op_id, int error) {
        SendRequest(successful, responseJSON, message, op_id, error);
    }

    /**
     * Likewise, responseJSON arrives as request_id and message as to_user_ids.
     */
    public static void OnSendRequestToFriends(boolean successful, String responseJSON, String message, int op_id, int error) {
        SendRequestToFriends(successful, responseJSON,message, op_id, error);
    }

    /**
     * The caller's op_id lands in notify_id, notification_id in message and notification_message
     * in payload; is_closed and order pass through unchanged.
     */
    public static boolean OnRecieveNotify(int op_id, String notification_id, String notification_message ,int is_closed, int order) {
        return RecieveNotify(op_id, notification_id, notification_message, is_closed, order);
    }

    public static void OnIsUserLikedGroup(int op_id, String id, String data, int length, int error, boolean response) {
        IsUserLikedGroupResponse(op_id, id, data, length, error, response);
    }

    /**
     * All eight values pass straight through; length is the caller's own number and is not
     * recomputed from data.
     */
    public static void OnGetUserInfo(int op_id, String data, int length, int error, String user_id,
                                     String name, String gender, String email) {
        GetUserInfoResponse(op_id, data, length , error , user_id, name, gender, email);
    }

    /**
     * The response array and length are passed on as given, with nothing checked against each
     * other.
     */
    public static void OnGetUserGameFriends(int op_id, String data, int length, int error, Object[][] response) {
        GetUserGameFriendsResponse(op_id, data, length, error , response);
    }

    public static void OnGetUserFriends(int op_id, String data, int length, int error, Object[][] response) {
        GetUserFriendsResponse(op_id, data, length, error , response);
    }

    /**
     * Passes its nine values in the same order that GetGroupInfoResponse declares them.
     */
    public static void OnGetGroupInfo(int op_id, String data, int length, int error, String group_id,
                                      String name, String link, int members, String picture) {
        GetGroupInfoResponse(op_id, data, length, error, group_id, name, link, members, picture);
    }
}
