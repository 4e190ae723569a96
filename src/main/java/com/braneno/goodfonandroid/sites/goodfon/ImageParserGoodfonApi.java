/*
 * Loads an image's comment tree from the site's JSON API and falls back to the HTML page parser
 * when authorisation or the request keeps failing. parse() runs StateAction steps on one
 * StateContext until the state becomes END_PROCESS. CHECK_AUTH leads to RE_AUTH or TRY_CONNECT.
 * TRY_CONNECT stores the JSON array and moves to READ_CONTENT, goes to RE_AUTH on a non-200
 * status, and hands over to PARSE_HTML after three attempts. A second RE_AUTH also falls back to
 * PARSE_HTML. READ_CONTENT flattens the tree into Comments, giving each comment its depth level.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.AuthManager;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ImageParserGoodfonApi extends ImageParser {
	
	public ImageParserGoodfonApi(final ItemInfo ii) {
		super(ii);
	}
	
    @Override
    public final ItemInfo parse() {
    	// At least one step runs. Every path ends at END_PROCESS because the auth and connect
    	// counters each force PARSE_HTML in the end.
    	final StateContext context = new StateContext(ii);
    	do {
    		context.state.run(context);
    	} while (StateAction.END_PROCESS != context.state);
    	// The html parser has set the comments itself when the api gave none.
    	if (context.json != null) {
    		context.ii.comments = context.comments;
    	}
    	return ii;
    }
    
    private static final class StateContext {
    	final Comments comments = new Comments();
    	final ItemInfo ii;
    	/**
    	 * Starts at -1 so that the first parseComments call raises it to 0 for top-level comments.
    	 */
    	int nestedLevel = -1;
    	/**
    	 * Counts RE_AUTH entries and allows a single re-authorisation.
    	 */
    	public int authCount;
    	/**
    	 * Counts TRY_CONNECT entries, including failed ones.
    	 */
    	int reconnectAttempts;
    	StateAction state = StateAction.CHECK_AUTH;
    	JSONArray json;
    	
    	StateContext(final ItemInfo ii) {
    		this.ii = ii;
    	}
    }
    
    private static interface StateRunner {
    	public void run(StateContext context);
    }
    
    private static enum StateAction implements StateRunner {
    	CHECK_AUTH {
    		@Override
			public void run(final StateContext c) {
				if (AuthManager.getInstance(SitesManager.Site.goodfon).isNotAuthorized()) {
					Utils.log("site goodfon is not authorised, now trying to auth");
					c.state = StateAction.RE_AUTH;
				} else {
					c.state = StateAction.TRY_CONNECT;
				}
			}
		},
    	RE_AUTH {
			@Override
			public void run(final StateContext c) {
				// The first entry re-authorises and the second falls back to HTML. A failed doAuth
				// leaves the state at RE_AUTH, so the next step reaches that fallback.
				if (++c.authCount > 1) {
					// to prevent authorisation loop
					c.state = PARSE_HTML;
				} else {
					// Drops the current authorisation before logging in again.
					AuthManager.getInstance(SitesManager.Site.goodfon).invalidateAuth();
					if (AuthManager.getInstance(SitesManager.Site.goodfon).doAuth()) {
						c.state = TRY_CONNECT;
					} else {
						Utils.log("goodfon site authorisation is failed, exit");
					}
				}
			}
		},
		TRY_CONNECT {
			@Override
			public void run(final StateContext c) {
				// The count is raised before each try, so at most three requests are sent and the
				// fourth entry falls back.
				if (++c.reconnectAttempts > 3) {
					c.state = StateAction.PARSE_HTML;
					return;
				}
				
		        HttpEntity entity = null;
		        BufferedReader reader = null;
		        try {
		            final HttpClient httpClient = new DefaultHttpClient();
		            final HttpGet httpGet = new HttpGet("http://api.goodfon.ru/Comments/Tree/?&id=" + c.ii.sid);
		            // Adds the authorisation headers to the request.
		            AuthManager.getInstance(SitesManager.Site.goodfon).appendHeadersToRequest(httpGet);
		            final HttpResponse httpResponse = httpClient.execute(httpGet);
		            entity = httpResponse.getEntity();
		            
		            final int resposeCode = httpResponse.getStatusLine().getStatusCode();
		            // A non-200 status is treated as an authorisation problem. After one
		            // re-authorisation, another such status leads to PARSE_HTML.
		            if (HttpStatus.SC_OK != resposeCode) {
		            	Utils.log("bad response code, cant get comments. response code: " + resposeCode);
		            	c.state = StateAction.RE_AUTH;
		            	return;
		            }
		            
		            final Header encoding = httpResponse.getFirstHeader("Content-Encoding");
		            final String contentEncoding = encoding != null ? encoding.getValue() : "";
		            
		            InputStream inputStream;
		    		if (!contentEncoding.isEmpty() && contentEncoding.contains("gzip")) {
		    			inputStream = new GZIPInputStream(entity.getContent());
		    		} else {
		    			inputStream = entity.getContent();
		    		}
		            
		            reader = new BufferedReader(new InputStreamReader(
		                    inputStream, "utf-8"));
		            // The whole JSON array is expected on the first line of the body.
		            c.json = new JSONArray(reader.readLine());
		            c.state = StateAction.READ_CONTENT;
		        } catch (final JSONException e) {
		        	Utils.logEx("goodfon api parser error", e);
		        } catch (final UnsupportedEncodingException e) {
		        	Utils.logEx("goodfon error", e);
				} catch (ClientProtocolException e) {
					Utils.logEx("goodfon error", e);
				} catch (IOException e) {
					Utils.logEx("goodfon error", e);
				} finally {
		            StreamUtils.silentlyClose(reader, entity);
		        }
			}
		},
		PARSE_HTML {
			@Override
			public void run(final StateContext c) {
				Utils.log("trying to parse comments by html parser");
				// The HTML parser writes into the same ItemInfo, including its comments.
				final ImageParser parser = new ImageParserGoodfon(c.ii);
				parser.parse();
				c.state = StateAction.END_PROCESS;
			}
		},
    	READ_CONTENT {

			private void readComment(final StateContext c, final JSONObject obj) throws JSONException {
				final Comments.Comment comment = new Comments.Comment();
				comment.level = c.nestedLevel;
				comment.sid = obj.getString("id");
				comment.user = obj.getString("user");
				// A JSON null user comes back from getString as the text "null" and is shown as
				// anonymous.
				if ("null".equals(comment.user)) {
					comment.user = "Anonymous";
				}
				comment.date = obj.getString("create_date");
				comment.text = obj.getString("body");
				comment.voteString = obj.getString("mark");
				
				// A mark that is not an integer gives a vote of 0.
				try {
					comment.vote = Integer.parseInt(comment.voteString);
				} catch (final NumberFormatException e) {
					comment.vote = 0;
				}
				
				c.comments.add(comment);
			}

			// Walks the tree depth-first, adding each parent before its replies, so the flat list
			// keeps display order. For example, a top comment gets level 0 and its reply gets
			// level 1.
			private void parseComments(final JSONArray comments, final StateContext c) throws JSONException {
				c.nestedLevel++;
				for (int i = 0; i < comments.length(); i++) {
					final JSONObject comment = comments.getJSONObject(i);
					if (comment.has("child")) {
						readComment(c, comment);
						final JSONArray childs = comment.getJSONArray("child");
						if (childs != null) {
							parseComments(childs, c);
						}
					} else {
						readComment(c, comment);
					}
				}
				c.nestedLevel--;
			}
			
			@Override
			public void run(final StateContext c) {
				try {
					parseComments(c.json, c);
				} catch (final JSONException e) {
					Utils.logEx("goodfon api parser error", e);
				}
				
				c.state = StateAction.END_PROCESS;
			}
		},
		/**
		 * Does nothing, because the loop in parse() stops as soon as this state is set.
		 */
		END_PROCESS {
			@Override
			public void run(final StateContext ctx) {
			}
		};
    }

}
