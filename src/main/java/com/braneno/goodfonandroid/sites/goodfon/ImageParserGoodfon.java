/*
 * Downloads the wallpaper page for the item's sid and scans it line by line with a small state
 * machine that fills sizes, original URLs, tags and a nested comment list into the given ItemInfo.
 * StateContext holds the reader, the current line and the comment being built. Each ParserAction
 * looks only at ctx.line and, when its marker matches, sets ctx.state to the next action. The
 * order is FIND_SIZES (only when sizes are unknown), FIND_TAGS, FIND_COMMENT_DIV, then
 * FIND_USERNAME, FIND_VOTES, FIND_COMMENT_TEXT_BEGIN, GET_COMMENT, FIND_CHILD and CHECK_CHILD,
 * which loops back to FIND_USERNAME for each further comment.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.text.Html;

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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageParserGoodfon extends ImageParser {
	public ImageParserGoodfon(final ItemInfo ii) {
		super(ii);
	}
	
    private static final Pattern patternBeginTags = Pattern.compile("<i class=\"icon i-tag\"></i>");
    /**
     * Group 1 is the link text, which becomes both fields of a tag.
     */
    private static final Pattern patternTagLink = Pattern.compile("<a href=\".*?search\\.php\\?q=.*?\">(.*?)</a>");
    private static final Pattern patternBeginComment = Pattern.compile("<div style=\".*?\" class=\"onecomment.*?\">");
    private static final Pattern patternBr = Pattern.compile("<br>");
    private static final Pattern patternCloseDiv = Pattern.compile("</div>");
    private static final Pattern patternSubDiv = Pattern.compile("<div style=\"margin-left:25px;\">");
    private static final Pattern patternDateSpan = Pattern.compile("\\s+<span style=\"font-size: 11px;\">");
    /**
     * Group 1 is the user name and group 2 is everything after the comma and the following
     * whitespace, taken as the date.
     */
    private static final Pattern patternUserDate = Pattern.compile("<a href=\".*?\">(.*?)</a>,\\s+?(.*)");
    /**
     * An optional leading plus sign is left outside group 1, so "+2" captures "2".
     */
    private static final Pattern patternVotes = Pattern.compile("<span class=\"vote\" style=\".*?\" id=\".*?\">\\+?(.*?)</span>");
    
    @Override
    public final ItemInfo parse() {
        final HttpClient httpClient = new DefaultHttpClient();
        final HttpGet httpGet = new HttpGet("http://www.goodfon.ru/wallpaper.php?id=" + ii.sid);
        BufferedReader reader = null;
        HttpEntity entity = null;
        try {
            final HttpResponse httpResponse = httpClient.execute(httpGet);
            entity = httpResponse.getEntity();
            final Header encoding = httpResponse.getFirstHeader("Content-Encoding");
            // A missing header becomes an empty string, so the gzip check below needs no null
            // test.
            String contentEncoding = encoding != null ? encoding.getValue() : "";
            
            InputStream inputStream;
    		if (!contentEncoding.isEmpty() && contentEncoding.contains("gzip")) {
    			inputStream = new GZIPInputStream(entity.getContent());
    		} else {
    			inputStream = entity.getContent();
    		}
            
            // The body is always decoded as UTF-8, whatever charset the response declares.
            reader = new BufferedReader(new InputStreamReader(
                    inputStream, "utf-8"));
            
            final StateContext context = new StateContext(ii, reader);
            context.doWork();
            
        } catch (IOException e) {
            final String logMsg = "Cant parse goodfon: " + e.toString() + "\n" + e.getMessage();
            Utils.log(logMsg);
        } finally {
            // Closes the reader and entity on both paths; the reader is still null if execute
            // failed.
            StreamUtils.silentlyClose(reader, entity);
        }
        return ii;
    }
    
    /**
     * Mutable state shared by all ParserAction steps for one page read.
     */
    private static final class StateContext {
    	final StringBuilder commentText = new StringBuilder();
    	final Comments comments = new Comments();
    	final List<ItemInfo.TagItem> tags = new ArrayList<ItemInfo.TagItem>();
    	final ItemInfo ii;
    	final BufferedReader reader;
    	/**
    	 * Holds the line the current action inspects; FIND_USERNAME overwrites it with a line it
    	 * reads ahead.
    	 */
    	String line;
    	/**
    	 * Nesting depth of the current comment, raised in FIND_CHILD and lowered in CHECK_CHILD.
    	 */
    	int commentLevel;
    	Matcher matcher;
    	/**
    	 * Created in FIND_USERNAME, completed by FIND_VOTES and GET_COMMENT, and added to comments
    	 * when its text ends.
    	 */
    	Comments.Comment comment;
    	/**
    	 * Starts at FIND_TAGS; the constructor moves it back to FIND_SIZES when the item has no
    	 * sizes yet.
    	 */
    	ParserAction state = ParserAction.FIND_TAGS;
    	
    	private StateContext(final ItemInfo ii, final BufferedReader reader) {
    		this.ii = ii;
    		if (ii.sizes == null || ii.sizes.isEmpty()) {
    			state = ParserAction.FIND_SIZES;
    		}
    		this.reader = reader;
    	}
    	
        public final void doWork() {
        	try {
                // Each line is handed once to whichever action is current; lines an action reads
                // itself through reader are never seen by this loop.
                while ((line = reader.readLine()) != null) {
                	state.run(this);
                }
            } catch (final IOException ex) {
                final String logMsg = "could not read io while parse comments: " + ex.toString() + " : " + ex.getMessage();
                Utils.log(logMsg);
            }
        	
        	// Assigned even after a read error, so comments parsed before the failure are kept.
        	ii.comments = comments;
        }
    }
    
    private static interface StateParserRunner {
    	public void run(StateContext ctx);
    }
    
    private static enum ParserAction implements StateParserRunner {
    	FIND_SIZES {
            // Captures the width and height limits from a script line of the form "if (width>W ||
            // height>H) {".
            private final Pattern P_SIZES = Pattern.compile(".*?if \\(width>(.*?) \\|\\| height>(.*?)\\) \\{");
            
    		@Override
    		public final void run(final StateContext ctx) {
            	final Matcher m = P_SIZES.matcher(ctx.line);
                if (m.find()) {
                	final String width = m.group(1); // max wallpaper width
                	final String height = m.group(2); // max wallpaper height
                	// For example, width "1920" and height "1080" give "1920x1080".
                	final String sizes = width + "x" + height;
                	ctx.ii.sizes = sizes;
                	// On entry url_original holds the server part of the host. It must be read
                	// here before the next line overwrites it.
                	final String server = ctx.ii.url_original;
                	final String sid = ctx.ii.sid;
                	// put right url and file name to the ItemInfo for getting wallpaper's original size
                	ctx.ii.url_original = "http://" + server + ".goodfon.ru/image/" + sid + "-" + sizes + ".jpg";
                	ctx.ii.url_big = ctx.ii.url_original; // make url_big to url_original to get original size if needed instead of big size
                	// This must come after ii.sizes is set, because the filename is derived from
                	// those sizes.
                	ctx.ii.filename_original = SitesManager.getFileNameForSize(ctx.ii, ctx.ii.sizes);
                	ctx.ii.filename_wall = ctx.ii.filename_original; // make filename_wall to filename_original to set original size
                	ctx.state = FIND_TAGS;
                }
    		}
		},
        FIND_TAGS {
			@Override
			public void run(final StateContext ctx) {
            	// The tag icon marks where the tag links start.
            	ctx.matcher = patternBeginTags.matcher(ctx.line);
                if (ctx.matcher.find()) {
                    try {
                        ctx.matcher = patternTagLink.matcher(ctx.line);
                        
                        // The links may sit on the marker line itself or on the line after it. In
                        // the second case that line is read here, so the main loop skips it.
                        if (!ctx.matcher.find()) {
                            ctx.matcher = patternTagLink.matcher(ctx.reader.readLine());
                        } else {
                            // start again so the first tag on this line is collected too
                            ctx.matcher.reset();
                        }
                        
                        // Each link found on the chosen line adds one tag.
                        while (ctx.matcher.find()) {
                            ctx.tags.add(new ItemInfo.TagItem(ctx.matcher.group(1), ctx.matcher.group(1)));
                        }
                        
                        // This runs only once, because the state moves on afterwards. If no links
                        // matched, the result is an empty array.
                        ctx.ii.tags = new ItemInfo.TagItem[ctx.tags.size()];
                        
                        ctx.tags.toArray(ctx.ii.tags);
                        ctx.state = ParserAction.FIND_COMMENT_DIV;
                    } catch (final IOException ex) {
                        final String logMsg = "error while parsing comments: " + ex.toString() + " : " + ex.getMessage();
                        Utils.log(logMsg);
                    }
                }
			}
        },
        FIND_COMMENT_DIV {
			@Override
			public void run(final StateContext ctx) {
				// A div with class onecomment opens each comment, both at top level and in
				// replies.
				ctx.matcher = patternBeginComment.matcher(ctx.line);
                if (ctx.matcher.find()) {
                	ctx.state = ParserAction.FIND_USERNAME;
                }
			}
        },
        FIND_USERNAME {
			@Override
			public void run(final StateContext ctx) {
				// The date span marks the header line. The user and date are on the next line, so
				// that line is read directly here.
				ctx.matcher = patternDateSpan.matcher(ctx.line);
                if (ctx.matcher.find()) {
                	try {
                    	ctx.line = ctx.reader.readLine();
                        //<a href="/users/ID/">user</a>,  dd.MM.yyyy, HH:mm:ss
                	
						ctx.matcher = patternUserDate.matcher(ctx.line);
						ctx.comment = new Comments.Comment();
						
						if(ctx.matcher.find()) {
						    ctx.comment.user = ctx.matcher.group(1);
						    ctx.comment.date = ctx.matcher.group(2);
						} else {
						    // When the header has no user link, the comment is treated as
						    // anonymous and the whole trimmed line is kept as its date.
						    ctx.comment.user = "Anonymous";
						    ctx.comment.date = ctx.line.trim();
						}
						
						ctx.state = ParserAction.FIND_VOTES;
					} catch (final IOException ex) {
						final String logMsg = "could not read io while parsing comments: " + ex.toString() + " : " + ex.getMessage();
				        Utils.log(logMsg);
					}
                }
			}
        },
        FIND_VOTES {
			@Override
			public void run(final StateContext ctx) {
				ctx.matcher = patternVotes.matcher(ctx.line);
                if (ctx.matcher.find()) {
                    // <span class="vote" style="width:13px;height:15px;" id="vote">+2</span>
                    ctx.comment.voteString = ctx.matcher.group(1);
                    // An empty capture counts as 0. For example, "+2" gives 2 and "-1" gives -1.
                    ctx.comment.vote = ctx.comment.voteString.isEmpty() ? 0 : Integer.parseInt(ctx.comment.voteString);
                    ctx.state = ParserAction.FIND_COMMENT_TEXT_BEGIN;
                }
			}
        },
        FIND_COMMENT_TEXT_BEGIN {
			@Override
			public void run(final StateContext ctx) {
				// The comment body begins only after the first br tag following the vote.
				ctx.matcher = patternBr.matcher(ctx.line); // text begin after <br>
				if (ctx.matcher.find()) {
					ctx.state = ParserAction.GET_COMMENT;
				}
			}
        },
        GET_COMMENT {
			@Override
			public void run(final StateContext ctx) {
				// The first closing div ends the comment body.
				ctx.matcher = patternCloseDiv.matcher(ctx.line);
				
				if (ctx.matcher.find()) {
					// finish comment
					ctx.comment.text = ctx.commentText.toString();
					// The buffer is cleared so the next comment starts empty.
					ctx.commentText.setLength(0);
					ctx.comments.add(ctx.comment);
					ctx.state = ParserAction.FIND_CHILD;
				} else {
					// Each body line is trimmed, its HTML is turned into plain text, and a newline
					// is appended.
					ctx.commentText.append(Html.fromHtml(ctx.line.trim()).toString()).append('\n');
					// Records the depth that was current while the body was read.
					ctx.comment.level = ctx.commentLevel;
				}
			}
        },
        FIND_CHILD {
			@Override
			public void run(final StateContext ctx) {
				// Waits for the indented reply container; only then does CHECK_CHILD look for the
				// next comment.
				ctx.matcher = patternSubDiv.matcher(ctx.line);
				if (ctx.matcher.find()) {
					ctx.commentLevel++;
					ctx.state = ParserAction.CHECK_CHILD;
				}
			}
        },
        CHECK_CHILD {
			@Override
			public void run(final StateContext ctx) {
				// The next comment div starts another header. Any closing div seen first lowers
				// the depth; for example, depth 2 followed by two closing divs gives depth 0.
				ctx.matcher = patternBeginComment.matcher(ctx.line);
                if (ctx.matcher.find()) {
                	ctx.state = ParserAction.FIND_USERNAME;
                } else {
                	ctx.matcher = patternCloseDiv.matcher(ctx.line);
                	if (ctx.matcher.find()) {
                		ctx.commentLevel--;
                	} 
                }
			}
        };
    }
}
