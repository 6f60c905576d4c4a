/*
 * Bridges native game code to the Facebook Android SDK. Each entry point first checks that the
 * active Session is open, then either sends a Graph request through Helpers.runFbRequestOnUiThread
 * or builds a request or feed WebDialog on the activity's handler or UI thread. Results go back to
 * native code through a NativeDelegate call scheduled with runOnGLThread. The user_data and
 * callback integers pass through unchanged so native code can match each reply to its call.
 * facebookGetGroupInfo fills the static page id, name and link that the request and invite dialogs
 * read, so until it succeeds those parameters are null.
 */
package com.norrivik.thirdpartylibs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.norrivik.downloader.DownloadFileFromURL;
import com.norrivik.facebook.NativeDelegate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the three static page fields, so every method is called statically and
 * fetches the activity through GreenCityActivity.getInstance_2() when it needs it.
 */
class FacebookOperations 
{
	/**
	 * Set by facebookGetGroupInfo from the Graph response and overwritten by facebookLike from a
	 * string resource, so its value depends on which of the two ran last.
	 */
	protected static String mFacebookPageId;
	/**
	 * Used as both "name" and "title" in the request and invite dialogs; stays null until
	 * facebookGetGroupInfo succeeds.
	 */
	protected static String mFacebookPageName;
	/**
	 * Sent as the "link" parameter of the request and invite dialogs; filled only by
	 * facebookGetGroupInfo.
	 */
	protected static String mFacebookPageLink;
	
	/**
	 * Read permissions requested by facebookLogin when it opens a fresh, unopened session.
	 */
	static final List<String> READ_PERMISSIONS = Arrays.asList(
			"user_likes", "email", "read_stream", "user_games_activity", 
			"friends_games_activity", "user_friends", "user_location", "user_birthday");
	
	static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(
            "publish_actions", "publish_stream", "manage_notifications");
	
	
	
	
	/**
	 * Reads user_id/likes/group_id and searches the returned "data" array for an entry whose id
	 * equals the configured group id. A match reports status 0 with a true liked flag. A Graph
	 * error, a missing graph object, no match, or any exception while parsing reports status 1
	 * with false. So "not liked" arrives as a failure, not as status 0 with false. Without an open
	 * session nothing is reported at all.
	 */
	public static void facebookIsUserLikedGroup(final String user_id)
	{
		try
		{
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
			{
	    		final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    		
	    		final String group_id = me.getResources().getString(R.string.facebook_group_id);
	    		// With user "123" and group "456" the path is "123/likes/456", so a liking user
	    		// gets a single matching entry back.
	    		final String graphPath = user_id+"/likes/"+group_id;
	    		Request request = new Request(session, graphPath, null, null, 
	    				new Request.Callback()
	    		{
					@Override
					public void onCompleted(Response response)
					{
						try
						{
							FacebookRequestError error = response.getError();
							boolean failure = (error != null);
							if (!failure)
							{
								// Assume failure until a matching id is found, so an absent graph
								// object or an array without the group id both fall through to the
								// status-1 branch.
								failure = true;
								
								GraphObject object = response.getGraphObject();
								if (object != null)
								{
									// If "data" is missing or not a JSONArray, the cast or
									// length() throws, and the catch below reports status 1.
									JSONArray data  = (JSONArray)object.getProperty("data");	
									final int len = data.length();
									// The scan direction does not affect the result, since it
									// stops at the first id equal to group_id.
									for(int i = len - 1; i >= 0; i--)
									{
										JSONObject like = data.getJSONObject(i);
										String id = like.getString("id");
										if (group_id.equals(id))
										{
											failure = false;
											break;
										}	
									}
									if (!failure)
									{
										me.runOnGLThread(new Runnable() {
											@Override
											public void run()
											{
												// len is at least 1 whenever a match was found, so
												// this flag is always true on this path.
												NativeDelegate.OnIsUserLikedGroup(
														0, 
														user_id, group_id, 0, 0, len > 0);
											}
										});
									}
								}
							}
							
							if (failure)
							{
								me.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										NativeDelegate.OnIsUserLikedGroup(
												1, 
												user_id, group_id, 0, 0, false);
									}
								});
							}
						}
						catch (Exception e)
						{
							me.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									NativeDelegate.OnIsUserLikedGroup(
											1, 
											user_id, group_id, 0, 0, false);
								}
							});
						}
					}
				});
	    		// The request is only built here; Helpers runs it on the UI thread, and
	    		// onCompleted later hands results to the GL thread.
	    		Helpers.runFbRequestOnUiThread(me, request);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookUpdateInfo",  exc);
		}
	}
	
	/**
	 * Shows an app request dialog for up to 50 of the comma-separated friend ids. When
	 * is_suggestion is true the ids go into a "filters" list the user picks from; otherwise they
	 * go straight into "to". The outcome goes to OnSendRequestToFriends with the comma-joined
	 * recipient ids.
	 */
	public static void facebookSendRequestToFriends(final String friends, 
			final String message, final String data, final boolean is_suggestion, 
			final int user_data, final int callback)
	{
		try
		{
			final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
	    	{

	    		// The dialog is built inside a Runnable posted to the activity's handler, so this
	    		// method returns before it appears, and exceptions there are logged under the
	    		// "-handler" tag with no native reply.
	    		me.mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                    try {
		                	Bundle parameters = new Bundle();

		            		// A null friends string makes truncIdList throw here, which lands in
		            		// the catch below, so OnSendRequestToFriends is never called.
		            		String suggestions = truncIdList(friends);	
		                	
		                	parameters.putString("data", data);
		                	parameters.putString("message", message);
		                	parameters.putString("link", mFacebookPageLink);
		        			parameters.putString("name", mFacebookPageName);
		        			parameters.putString("title", mFacebookPageName);
	
		        			// With an empty id list neither "filters" nor "to" is set, and
		        			// "frictionless" is left out too.
		        			if (suggestions != null && suggestions.length() > 0)
		        			{
		        				parameters.putString("frictionless", "1");
		        				if (is_suggestion)
		        				{
		        					// For suggestions "11,22" this produces the filter string
		        					// "[user_ids: [11,22]]".
		        					parameters.putString("filters", "[user_ids: [" + suggestions + "]]");
		        				}
		        				else
		        				{
		        					parameters.putString("to", suggestions);
		        				}
		        			}
		        			
		                	Helpers.showRequestDialogWithoutNotificationBar(me, parameters, 
		                			new WebDialog.OnCompleteListener() {

		        				@Override
		        				public void onComplete(Bundle values,
		        						FacebookException error)
		        				{
		        					// A dialog that returns with no error but a null or empty
		        					// bundle still counts as not posted.
		        					final boolean isPosted = (error == null && 
		        							values != null && values.size() > 0);
		        					
		        					// Recipient ids are read from the bundle's to[n] keys only on
		        					// success; a failed post sends null ids.
		        					onPosted(isPosted, 
		        							isPosted ? getUserIdsForWhomRequestWasSended(values) : null, 
		        							user_data, callback);
		        				}
		        				
		        				// Hops back to the GL thread, because NativeDelegate is called
		        				// from runOnGLThread in every path of this class.
		        				private void onPosted(final boolean isPosted, 
		        						final String ids, final int user_data, final int callback)
		        				{
		        					GreenCityActivity me = GreenCityActivity.getInstance_2();
		        					me.runOnGLThread(new Runnable() {
		        						@Override
		        						public void run() {
		        							NativeDelegate.OnSendRequestToFriends(isPosted, ids, data, user_data, callback);
		        						}
		        					});
		        				}
		                	});
	                    } catch (Exception exc) {
	                        Error.processException("facebookPost-handler",  exc);
	                    }
	                }
	            });
			}
			else
			{
				// With no open session this only starts a login with zero user_data and callback;
				// the request is not retried, and OnSendRequestToFriends does not fire.
				facebookLogin(0, 0);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookPost",  exc);
		}

	}

	/**
	 * Same dialog flow as facebookSendRequestToFriends, except that truncated ids always go into
	 * "to", an "app_id" parameter is added, and the result is reported through OnSendRequest.
	 */
	public static void facebookSendRequest(final String friends, final String message, 
			final String data, final int user_data, final int callback)
	{
		try
		{
			final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
	    	{

	    		me.mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                    try {
		                	Bundle parameters = new Bundle();

		            		String suggestions = truncIdList(friends);	
		                	
		                	parameters.putString("data", data);
		        			parameters.putString("app_id", "YOUR_FACEBOOK_APP_ID");
		                	parameters.putString("message", message);
		                	parameters.putString("link", mFacebookPageLink);
		        			parameters.putString("name", mFacebookPageName);
		        			parameters.putString("title", mFacebookPageName);
	
		        			if (suggestions != null && suggestions.length() > 0)
		        			{
		        				parameters.putString("frictionless", "1");
	        					// Unlike the friends variant, there is no suggestion mode: any
	        					// non-empty id list preselects the recipients.
	        					parameters.putString("to", suggestions);
		        			}
		        			
		                	Helpers.showRequestDialogWithoutNotificationBar(me, parameters, 
		                			new WebDialog.OnCompleteListener() {

		        				@Override
		        				public void onComplete(Bundle values,
		        						FacebookException error)
		        				{
		        					final boolean isPosted = (error == null && 
		        							values != null && values.size() > 0);
		        					
		        					onPosted(isPosted, 
		        							isPosted ? getUserIdsForWhomRequestWasSended(values) : null, 
		        							user_data, callback);
		        				}
		        				
		        				private void onPosted(final boolean isPosted, 
		        						final String ids, final int user_data, final int callback)
		        				{
		        					GreenCityActivity me = GreenCityActivity.getInstance_2();
		        					me.runOnGLThread(new Runnable() {
		        						@Override
		        						public void run() {
		        							NativeDelegate.OnSendRequest(isPosted, ids, data, user_data, callback);
		        						}
		        					});
		        				}
		                	});
	                    } catch (Exception exc) {
	                        Error.processException("facebookSendRequest-handler",  exc);
	                    }
	                }
	            });
			}
			else
			{
				facebookLogin(0, 0);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookSendRequest",  exc);
		}
	}

	/**
	 * Keeps at most the first 50 comma-separated ids by cutting the string just before its 50th
	 * comma. For 60 ids, i.e. 59 commas, the cut at the 50th comma leaves ids 1 to 50. A list with
	 * 49 commas or fewer comes back unchanged, an empty string returns empty, and null throws on
	 * length().
	 */
	static String truncIdList(String ids)
	{
		int counter = 0;
		int len = ids.length();
		for (int i = 0; i < len; ++i)
		{
			if (ids.charAt(i) == ',')
			{
				++counter;
				// Reaching 50 commas means 50 complete ids precede this position, so the substring
				// ends before the comma.
				if (counter == 50)
				{
					ids = ids.substring(0, i);
					break;
				}
			}
		}
		return ids;
	}
	
	/**
	 * Collects the dialog's result keys "to[0]", "to[1]", ... in order and joins them with commas,
	 * stopping at the first missing index. For to[0]="11" and to[1]="22" the result is "11,22". No
	 * to[0] gives an empty string, and a gap in the indices drops every later id.
	 */
	static String getUserIdsForWhomRequestWasSended(Bundle values)
	{
		int index = 0;
		StringBuilder sb = new StringBuilder();
		
		while (true)
		{
			String userId = values.getString(String.format("to[%d]", index));
			if (userId == null)
			{
				break;
			}
			
			// A comma is added only between ids, so the result never starts or ends with one.
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			
			sb.append(userId);
			
			++index;
		}
		
		return sb.toString();
	}

	
	/**
	 * Shows an invite dialog limited to people who do not use the app yet, optionally preselecting
	 * up to 50 ids. Unlike the request and post dialogs, it runs through runOnUiThread rather than
	 * mHandler, and reports through OnUsersInvited.
	 */
	private static void inviteUsersToFacebook(final String body, final int user_data, 
			final int callback, final GreenCityActivity me, final String to)
	{
		// Truncation happens before the thread hop, so a null list throws in the caller and is
		// caught by facebookInviteUsersInGame.
		final String suggestions = truncIdList(to);
		me.runOnUiThread(new Runnable() {
			public void run() {
	        	try
	        	{
	                Bundle parameters = new Bundle();
	        		parameters.putString("link", mFacebookPageLink);
	        		parameters.putString("name", mFacebookPageName);
	        		parameters.putString("title", mFacebookPageName);
	        		// The "filters" value goes in as a string array, while the request dialogs
	        		// above pass a single string.
	        		String[] filters = {"app_non_users"};
	        		parameters.putStringArray("filters", filters);
	        		parameters.putString("message", body);
	        		if (suggestions != null && suggestions.length() > 0)
	        		{
	        			parameters.putString("frictionless", "1");        				
	        			parameters.putString("to", suggestions);
	        		}
	        		
	        		Helpers.showRequestDialogWithoutNotificationBar(me, parameters, 
	        				new WebDialog.OnCompleteListener() {

	        			@Override
	        			public void onComplete(Bundle values, FacebookException error)
	        			{
	        				// Success depends only on the error being null; an empty result bundle
	        				// still counts as invited, unlike the post and request dialogs.
	        				final boolean isInvited = (error == null);
	        				onInvited(isInvited, isInvited ? getUserIdsForWhomRequestWasSended(values) : null, user_data, callback);
	        			}
	        			
	        			private void onInvited(final boolean isPosted, final String ids, final int user_data, final int callback)
	        			{
	        				GreenCityActivity.getInstance_2().runOnGLThread(new Runnable() {
	        					@Override
	        					public void run() {
	        						NativeDelegate.OnUsersInvited(isPosted, ids, user_data, callback);
	        					}
	        				});
	        			}
	        		});
	        	}
	        	catch(Exception e)
	        	{
	        		Error.processException("facebookPost-handler",  e);
	        	}
			}
		});
	}

	/**
	 * Opens a feed dialog whose link, name and caption come from string resources rather than the
	 * static page fields, with body as the description. The native side learns through OnPosted
	 * whether a non-empty result bundle came back without error.
	 */
	public static void facebookPost(final String body, final String image, final int user_data, final int callback)
    {
		try
		{
	    	final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
	    	{
	    		me.mHandler.post(new Runnable() { 
	                @Override
	                public void run() { 
	                    try { 
		                	Bundle parameters = new Bundle(); 
		                
		                    parameters.putString("link", GreenCityActivity.getInstance_2().getResources().getString(R.string.facebook_page_link));
		                    parameters.putString("name", GreenCityActivity.getInstance_2().getResources().getString(R.string.facebook_page_name));
		                    parameters.putString("caption", GreenCityActivity.getInstance_2().getResources().getString(R.string.facebook_page_name));
		                    parameters.putString("description", body);
		                    // An empty image string selects the default picture resource; a null
		                    // image throws here and is caught by the handler's catch with no
		                    // native reply.
		                    if(!image.isEmpty())
		                    	parameters.putString("picture", image);
		                    else
		                    	parameters.putString("picture", GreenCityActivity.getInstance_2().getResources().getString(R.string.facebook_default_pic));
		                 
		                	Helpers.showFeedDialogWithoutNotificationBar(me, parameters, 
		                			new WebDialog.OnCompleteListener() {
		        				
		        				@Override
		        				public void onComplete(Bundle values, FacebookException error) 
		        				{
		        					// Posting counts as done only when there is no error and the
		        					// result bundle is non-null and non-empty.
		        					onPosted((error == null && values != null && values.size() > 0), user_data, callback);
		        				}
		        				
		        				private void onPosted(final boolean isPosted, final int user_data, final int callback)
		        				{
		        					GreenCityActivity me = GreenCityActivity.getInstance_2();
		        					me.runOnGLThread(new Runnable() {
		        						@Override
		        						public void run() {
		        							NativeDelegate.OnPosted(isPosted, user_data, callback);
		        						}
		        					});
		        				}
		                	});
	                    } catch (Exception exc) {
	                        Error.processException("facebookPost-handler",  exc);
	                    }
	                }
	            });
			}
			else
			{
				facebookLogin(0, 0);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookPost",  exc);
		}
    }
	
	/**
	 * Checks the session and delegates to inviteUsersToFacebook, which does its own thread hop.
	 * The catch here covers a null users_list, which throws during truncation before any dialog is
	 * built.
	 */
	public static void facebookInviteUsersInGame(
			final String users_list, final String body, final int user_data, final int callback)
	{
		try
		{
	    	final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    	
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
	    	{
	    		inviteUsersToFacebook(body, user_data, callback, me, users_list);
	    	}
	    	else
	    	{
	    		facebookLogin(0, 0);				
	    	}
		}
		catch(Exception e)
		{
			Error.processException("facebookInviteUsersInGame",  e);				
		}
	}
	

	/**
	 * Makes sure an active Session exists, then opens it for reading with a
	 * GreenCityActivity.SessionStatusCallback that carries user_data and callback. A session that
	 * is neither opened nor closed gets a configured OpenRequest. Any other session goes through
	 * Session.openActiveSession with the login UI allowed.
	 */
	static void facebookLogin(final int user_data, final int callback)
	{
		try
		{
	    	final GreenCityActivity me = GreenCityActivity.getInstance_2();        
	    	
	    	// start Facebook Login
	    	Session session = Session.getActiveSession();
	    	
	    	// A new session is registered as active, so later Session.getActiveSession calls in
	    	// this class see the same instance.
	    	if (session == null)
	    	{
	    		session = new Session(me);
	    		Session.setActiveSession(session);
	    	}

	    	// SessionStatusCallback is an inner class of GreenCityActivity, so it must be created
	    	// through an activity instance with me.new.
	    	final GreenCityActivity.SessionStatusCallback fcb = me.new SessionStatusCallback(user_data, callback); 

	    	// Only a session in its initial state can take openForRead; the else branch covers
	    	// sessions that are already opened or closed.
	    	if (!session.isOpened() && !session.isClosed())
	    	{
	    		final Session.OpenRequest openRequest = (new Session.OpenRequest(me)).setCallback(fcb);

	    		if (openRequest != null)
	    		{
	    			// Audience, read permissions and SSO-with-fallback behaviour are all set
	    			// before openForRead consumes the request.
	    			openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
	    			openRequest.setPermissions(READ_PERMISSIONS);
	    			openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	    		}

	    		session.openForRead(openRequest);
	    	}
	    	else
	    	{
	    		Session.openActiveSession(me, true, fcb);
	    	}
		}
		catch(Exception e)
		{
			Error.processException("facebookLogin",  e);
		}
	}

	/**
	 * Fetches the user's pending app requests and handles only the first one. If that request has
	 * non-empty data, native code gets it through OnRecieveNotify on the GL thread; when native
	 * returns true, a toast is shown and the request is deleted, so the next call sees the
	 * following one. A Graph error or empty list sends nothing to native code, and only exceptions
	 * report status 1.
	 */
	static void receiveNotify(final int user_data, final int callback)
	{
		try
		{
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
	    	{
	    		final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    		
	    		Request r = Request.newGraphPathRequest(session, "me/apprequests", 
	    				new Request.Callback() {
					public void onCompleted(Response response) 
					{
						try
						{
							FacebookRequestError error = response.getError();
							boolean failure = (error != null);
							if (!failure)
							{
								GraphObject graphObject = response.getGraphObject();
								if (graphObject != null)
								{
									JSONArray data  = (JSONArray)graphObject.getProperty("data");
									int len = data.length();
									// only the first pending request is handled per call
									if (len > 0)
									{
										JSONObject obj = data.getJSONObject(0);
										final String notify_id = obj.getString("id");
										// Each pending request must carry a "from" object with an
										// id and a "data" string; if either is missing, getString
										// throws and the catch reports status 1 with null values.
										final String from = obj.getJSONObject("from").getString("id");
										final String notify_data = obj.getString("data");
										if (notify_data != null && notify_data.length() > 0)
										{
											me.runOnGLThread(new Runnable() {
												@Override
												public void run() 
												{
													// The boolean result decides consumption: a request
													// that native code rejects is not deleted and will
													// be returned again by the next call.
													if (NativeDelegate.OnRecieveNotify(
															0, 
															from, notify_data, user_data, callback))
													{
														// The toast has to be shown on the UI thread, so it
														// is posted back there from the GL thread.
														me.runOnUiThread(new Runnable() {
															public void run() {
																Toast toast = Toast.makeText(
																		GreenCityActivity.getInstance_2(), "recieved request from: "+
																				from+", data: "+notify_data, 
																				20);
																toast.show();
															}
														});
														
														// The delete is triggered from the GL thread, but
														// deleteNotify routes its request through Helpers
														// onto the UI thread.
														deleteNotify(notify_id);
														
													}
												}
											});
										}
									}
								}
							}
						}
						catch (Exception e)
						{
							Error.processException(e);
							me.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									NativeDelegate.OnRecieveNotify(
											1, 
											null, null, user_data, callback);
								}
							});
						}
					}
				});
	    			
	    		Helpers.runFbRequestOnUiThread(me, r);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookReceiveNotify",  exc);
		}
	}
	

	/**
	 * Sends a DELETE for the given request id, passing "method" = "delete" as well. The response
	 * is ignored, so a failed delete leaves the request pending and receiveNotify returns it
	 * again. Nothing is sent without an open session or an activity instance.
	 */
	static void deleteNotify(String notify_id)
	{
		try
		{
			Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
			{
	    		GreenCityActivity me = GreenCityActivity.getInstance_2();
	    		
				if (me != null)
				{
					Bundle param = new Bundle();
					param.putString("method", "delete");
					final Request r = new Request(session, notify_id, param, HttpMethod.DELETE, 
							new Request.Callback() {
								@Override
								public void onCompleted(Response response) {
								}
							});
					Helpers.runFbRequestOnUiThread(me, r);
				}
	    	}
		}
		catch(Exception exc)
		{
			Error.processException("facebookdeleteNotify",  exc);
		}
	}

	/**
	 * Runs an FQL query for the friends of the given user, or of the current user when the id is
	 * empty, and returns rows of [uid, name, pic_square] strings through OnGetUserFriends. An
	 * error, a missing graph object, or a parse exception reports status 1 with null rows.
	 */
	public static void getUserFriends(final String user_facebook_id, final int user_data, final int callback)
	{
		try
		{
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
			{
	    		final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    		
	        	Bundle params = new Bundle();

	        	String q="SELECT uid, name, is_app_user, pic_square FROM user WHERE uid IN " +
	        			"(SELECT uid2 FROM friend WHERE uid1 = %s)";
	                   
	            // For id "42" the inner query becomes "SELECT uid2 FROM friend WHERE uid1 = 42";
	            // an empty id uses "me()". A null id throws on length() and is caught by the outer
	            // catch with no native reply.
	            q = String.format(q, user_facebook_id.length() > 0 ? user_facebook_id : "me()");
	           
	            params.putString("q", q);
	             
	            Request request = new Request(session, "/fql", params, null, 
	            		new Request.Callback() {
					public void onCompleted(Response response) {
						try
						{
							FacebookRequestError error = response.getError();
							boolean failure = (error != null);
							
							if (!failure)
							{
								final GraphObject object = response.getGraphObject();
								if (object != null)
								{
									JSONArray data = (JSONArray)object.getProperty("data");
									int len = data.length();
									// The rows array matches the response length, so an empty
									// "data" array reports status 0 with zero rows.
									Object[][] res = new Object[len][3]; 
									
									for (int i = 0; i < len; ++i)
									{
										JSONObject obj = data.getJSONObject(i); 
										res[i][0] = obj.getString("uid");
										res[i][1] = obj.getString("name");
										res[i][2] = obj.getString("pic_square");									
									}
									
									final Object[][] pres = res;
									me.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											NativeDelegate.OnGetUserFriends(
													0, 
													user_facebook_id, user_data, callback, pres);
										}
									});
								}
								else
								{
									failure = true;
								}
							}
							
							
							if (failure)
							{
								// error is null when failure came from a missing graph object, so
								// it is only logged in the Graph-error case.
								if (error != null)
								{
									Log.d("engine", error.getErrorType());
									Log.d("engine", error.getErrorMessage());
								}

								me.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										NativeDelegate.OnGetUserFriends(
												1,
												user_facebook_id, user_data, callback, null);
									}
								});
							}
						}
						catch (Exception e)
						{
							Error.processException(e);
							me.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									NativeDelegate.OnGetUserFriends(
											1,
											user_facebook_id, user_data, callback, null);
								}
							});
						}
					}
            	});
	            
	            Helpers.runFbRequestOnUiThread(me, request);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookGetUserInfo",  exc);
		}
	}

	/**
	 * Lists the current user's friends with large pictures, reports rows of [id, name, picture
	 * url] through OnGetUserGameFriends, and then downloads the pictures. The user_facebook_id
	 * argument is only echoed back to native code, because the path is always "me/friends". This
	 * method has no surrounding try, and it runs the request with executeAsync instead of Helpers.
	 */
	public static void getUserGameFriends(final String user_facebook_id, final int user_data, final int callback)
	{
	   	Session session = Session.getActiveSession();
    	if (session != null && session.isOpened() && !session.isClosed())
		{
    		final GreenCityActivity me = GreenCityActivity.getInstance_2();

       		Request request = new Request(session, "me/friends", null, HttpMethod.GET, 
       			new Request.Callback() {
    			public void onCompleted(Response response)
    			{
    				FacebookRequestError error = response.getError();
    				boolean failure = (error != null);
    				
    				if (!failure)
    				{
    					GraphObject graphObject = response.getGraphObject();
    					if (graphObject != null)
    					{
    						JSONArray data  = (JSONArray)graphObject.getProperty("data");					
    						int len = data.length();
    						Object[][] res = new Object[len][3];
    			           	// Maps each friend id to its picture URL for the downloader; a
    			           	// repeated id keeps only its last URL.
    			           	Map<String, String> map = new HashMap<String, String>();					
    						for (int i = 0; i < len; ++i) 
    						{
    							JSONObject obj;
    							try
    							{
    								obj = data.getJSONObject(i);
    								res[i][0] = obj.getString("id");
    								res[i][1] = obj.getString("name");
    								res[i][2] = obj.getJSONObject("picture").getJSONObject("data").getString("url");
    								map.put(obj.getString("id"), obj.getJSONObject("picture").getJSONObject("data").getString("url"));
    							}
    							catch (JSONException e)
    							{
									Error.processException(e);
									me.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											NativeDelegate.OnGetUserGameFriends(
													1,
													user_facebook_id, user_data, callback, null);
										}
									});
									// A malformed entry reports status 1 and returns immediately,
									// so no partial rows reach native code and the picture
									// download never starts.
									return;
    							}
    						}

							if (me != null)
							{
								final Object[][] pres = res;
								me.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										NativeDelegate.OnGetUserGameFriends(
												0,
												user_facebook_id, user_data, callback, pres);
									}
								});
							}
							
							// The download starts only after success has been queued to native
							// code, and it receives every id-to-URL pair from this response.
							DownloadFileFromURL dfURL = new DownloadFileFromURL();
							dfURL.execute(map);
    					}
    				}
    				
    				if (failure)
    				{
						me.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								NativeDelegate.OnGetUserGameFriends(
										1,
										user_facebook_id, user_data, callback, null);
							}
						});	
    				}
    			}
       		});        		

        	Bundle parameters = request.getParameters();
            // The picture.type(large) field is what produces the nested picture.data.url path read
            // in the loop above.
            parameters.putString("fields", "id,name,picture.type(large)");
            request.setParameters(parameters);
            request.executeAsync();
		}
	}
	
	/**
	 * Reads id, name, gender and picture url for the given Graph id and reports them through
	 * OnGetUserInfo. Any missing property or parse problem throws inside the try and turns into
	 * status 1 with null values. No open session means no reply.
	 */
	public static void facebookGetUserInfo(final String user_facebook_id, final int user_data, final int callback)
	{
		try
		{
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
			{
	    		final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    		
	    		final String graphPath = user_facebook_id;

	        	Bundle params = new Bundle();                    
	            params.putString("fields", "id,name,gender,picture");
	             
	            Request request = new Request(session, graphPath, params, null, 
	            		new Request.Callback() {
					public void onCompleted(Response response) {
						try
						{
							FacebookRequestError error = response.getError();
							boolean failure = (error != null);
							
							if (!failure)
							{
								GraphObject object = response.getGraphObject();
								if (object != null)
								{
									final String id = object.getProperty("id").toString();
									// Only the literal id "me" records the resolved numeric id on
									// the activity; any other form of the current user's id leaves
									// mFacebookUserId untouched.
									if (user_facebook_id.equals("me")) 
										me.mFacebookUserId = id;
									final String name = object.getProperty("name").toString();
									final String gender = object.getProperty("gender").toString();
									final String pic = ((JSONObject)object.getProperty("picture"))
											.getJSONObject("data").getString("url");
									me.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											NativeDelegate.OnGetUserInfo(
													0,
													user_facebook_id, user_data, callback, 
													id, name, gender, pic);
										}
									});
								}
								else
								{
									failure = true;
								}
							}
							
							if (failure)
							{
								if (error != null)
								{
									Log.d("engine", error.getErrorType());
									Log.d("engine", error.getErrorMessage());
								}
						
								me.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										NativeDelegate.OnGetUserInfo(
												1,
												user_facebook_id, user_data, callback, 
												null, null, null, null);
									}
								});
							}
						}
						catch (Exception e)
						{
							Error.processException(e);
							me.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									NativeDelegate.OnGetUserInfo(
											1,
											user_facebook_id, user_data, callback, 
											null, null, null, null);
								}
							});
						}
					}
            	});
	            
	            Helpers.runFbRequestOnUiThread(me, request);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookGetUserInfo",  exc);
		}
	}

	/**
	 * Reads id, name, link, likes and picture for a page or group, stores the first three in the
	 * static page fields, and reports them through OnGetGroupInfo. Failures report null strings
	 * and -1 likes.
	 */
	public static void facebookGetGroupInfo(final String group_id, final int user_data, final int callback)
	{
		try
		{
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
			{
	    		final GreenCityActivity me = GreenCityActivity.getInstance_2();
	    		
	    		final String graphPath = group_id;

	        	Bundle params = new Bundle();                    
	            params.putString("fields", "id,name,link,likes,picture");
	             
	            Request request = new Request(session, graphPath, params, null, 
	            		new Request.Callback() {
					public void onCompleted(Response response) 
					{
						try
						{
							FacebookRequestError error = response.getError();
							boolean failure = (error != null);
							
							if (!failure)
							{
								GraphObject object = response.getGraphObject();
								if (object != null)
								{
									// The fields are assigned one after another, so an exception
									// partway through keeps the earlier new values while status 1
									// is reported.
									mFacebookPageId = object.getProperty("id").toString();
									mFacebookPageName = object.getProperty("name").toString();
									mFacebookPageLink = object.getProperty("link").toString();
									// Helpers.goGetIntValue is given -1 as its fallback, the same
									// number the failure paths send for likes.
									final int likes = Helpers.goGetIntValue(object.getProperty("likes"), -1);
									final String pic = ((JSONObject)object.getProperty("picture"))
											.getJSONObject("data").getString("url");

									me.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											NativeDelegate.OnGetGroupInfo(
													0,
													group_id, user_data, callback, 
													mFacebookPageId, 
													mFacebookPageName, mFacebookPageLink, 
													likes, pic);
										}	
									});
								}
								else
								{
									failure = true;
								}
							}
							
							
							if (failure)
							{
								if (error != null)
								{
									Log.d("engine", error.getErrorType());
									Log.d("engine", error.getErrorMessage());
								}
								
								me.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										NativeDelegate.OnGetGroupInfo(
												1,
												group_id, user_data, callback, 
												null, null, null, -1, null);
									}	
								});
							}
						}
						catch (Exception e)
						{
							Error.processException(e);
							me.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									NativeDelegate.OnGetGroupInfo(
											1,
											group_id, user_data, callback, 
											null, null, null, -1, null);
								}	
							});
						}
					}
            	});
	            
	            Helpers.runFbRequestOnUiThread(me, request);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookGetGroupInfo",  exc);
		}
	}

	public static void facebookLike()
	{
		try
		{
	    	Session session = Session.getActiveSession();
	    	if (session != null && session.isOpened() && !session.isClosed())
			{
				mFacebookPageId = GreenCityActivity.getInstance_2().getResources().getString(R.string.facebook_group_id);

	    		GreenCityActivity me = GreenCityActivity.getInstance_2();

				Uri uri = null;						
				
				try
				{
					// getPackageInfo throws when the package is absent, and that exception alone
					// is what selects the browser URL below.
					me.getPackageManager().getPackageInfo("com.facebook.katana", 0);
					uri = Uri.parse("fb://profile/"+mFacebookPageId);
				}
				catch (Exception e)
				{
					uri = Uri.parse("https://www.facebook.com/"+mFacebookPageId);
				}
				
				Intent i = new Intent(Intent.ACTION_VIEW, uri);

				me.startActivity(i);
			}
			else
			{
				facebookLogin(0, 0);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookLike",  exc);
		}
	}

	/**
	 * POSTs the score to /me/scores for the current user; the user id, user_data and callback
	 * arguments are not used in the request. On completion it logs the same message whether or not
	 * the response carries an error, and nothing is reported to native code.
	 */
	public static void facebookSetUserScore(String user_facebook_id, final int score, final int user_data, final int callback)
	{
		try
		{
	    	Session session = Session.getActiveSession();
	    	
			if (session != null && session.isOpened() && !session.isClosed())
			{
	    		final GreenCityActivity me = GreenCityActivity.getInstance_2();	    		
	    		final String graphPath = "/me/scores";
	    		
	        	Bundle params = new Bundle(); 
	            // The score is stored as an int in the parameter bundle, so the value goes out as
	            // given, with no range check here.
	            params.putInt("score", score);
	
	             
	            Request request = new Request(session, graphPath, params, HttpMethod.POST, 
	            		new Request.Callback() {
					public void onCompleted(Response response) {
						Log.d("facebook", "Score updated");
						try	{
							response.getError();
						}
						catch (Exception e)
						{
							Error.processException(e);
							me.runOnGLThread(new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					}
            	});	      
				
				
				Helpers.runFbRequestOnUiThread(me, request);
			}
		}
		catch (Exception exc)
		{
			Error.processException("facebookGetUserInfo",  exc);
		}
	}
	
}
