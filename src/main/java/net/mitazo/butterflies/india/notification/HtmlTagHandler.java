/*
 * Lets Html.fromHtml render nested lists written with the tags u_l, ol and l_i. tagStack holds the
 * open list tags so an item knows its parent and depth, and listCounters holds the next number of
 * each open ol. Opening an item drops a zero-width marker span at the end of the text. Closing it
 * finds the latest marker of that kind, removes it and spans the item's text with an indent and,
 * under u_l, a bullet.
 */
package net.mitazo.butterflies.india.notification;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Tag handler that renders nested u_l, ol and l_i list tags.
 */
public class HtmlTagHandler implements Html.TagHandler {

    Stack<String> tagStack = new Stack<>();
    Stack<Integer> listCounters = new Stack<>();

    private static Object lastSpanOf(Spanned sp, Class<?> clazz) {
        Object[] objs = sp.getSpans(0, sp.length(), clazz);

        if(objs.length == 0) {
            return null;
        } else {
            return objs[objs.length - 1];
        }
    }

    private static final BulletSpan bulletSpan = new BulletSpan(10);

    /**
     * The replacement spans run from the marker to the current end of the text; an item with no
     * text gets none.
     */
    private static void applySpan(Editable text, Class<?> kind, Object... replaces) {
        int end = text.length();
        Object obj = lastSpanOf(text, kind);
        int start = text.getSpanStart(obj);
        text.removeSpan(obj);

        if (start != end) {
            for (Object replace : replaces) {
                text.setSpan(replace, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * SPAN_MARK_MARK keeps the zero-width marker at the item's start while the item's text is
     * appended after it.
     */
    private static void appendSpanAtEnd(Editable ed, Object spanObject) {
        int end = ed.length();
        ed.setSpan(spanObject, end, end, Spanned.SPAN_MARK_MARK);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        Object obj;

        if(tag.equalsIgnoreCase("u_l")) {
            if (opening) {
                tagStack.push(tag);
            } else {
                tagStack.pop();
            }
            return;
        }

        if(tag.equalsIgnoreCase("ol")) {
            if (opening) {
                tagStack.push(tag);
                obj = listCounters.push(1);
            } else {
                tagStack.pop();
                obj = listCounters.pop();
            }
            obj.toString();// Avoid warnings of the unused variable
            return;
        }

        if(tag.equalsIgnoreCase("l_i")) {
            if(!opening) {
                // An l_i needs an enclosing u_l or ol: with an empty tagStack, peek throws
                // EmptyStackException.
                if (tagStack.peek().equalsIgnoreCase("u_l")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // Depth counts every open list, ol included. At depth 1 there is no indent and
                    // a bullet gap of 10; at depth 2 the indent is 20 and the gap is 10 minus the
                    // static bulletSpan's leading margin; each further level adds 20 to the indent
                    // and takes 20 off the gap.
                    int bulletMargin = 10;
                    if (tagStack.size() > 1) {
                        bulletMargin = 10 - bulletSpan.getLeadingMargin(true);
                        if (tagStack.size() > 2) {
                            bulletMargin -= (tagStack.size() - 2) * 20;
                        }
                    }

                    applySpan(output, UnorderedListMarker.class,
                            new LeadingMarginSpan.Standard(20 * (tagStack.size() - 1)),
                            new BulletSpan(bulletMargin)
                    );
                }
                else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append("\n");
                    }

                    // The margin is 0 at depth 1 and 20 at any deeper level; depth 3 gives 40 - 20
                    // = 20.
                    int olMargin = 20 * (tagStack.size() - 1);
                    if (tagStack.size() > 2) {
                        olMargin -= (tagStack.size() - 2) * 20;
                    }

                    applySpan(output, OrderedListMarker.class,
                            new LeadingMarginSpan.Standard(olMargin)
                    );

                }

            }
            else {
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }

                String parentTag = tagStack.peek();
                if (parentTag.equalsIgnoreCase("ol")) {
                    appendSpanAtEnd(output, new OrderedListMarker());

                    // The number is written before the increment, so the third item of an ol reads
                    // "3. " and leaves 4 on the counter.
                    output.append(listCounters.peek().toString()+". ");
                    listCounters.push(listCounters.pop() + 1);
                }
                else if (parentTag.equalsIgnoreCase("u_l")) {
                    appendSpanAtEnd(output, new UnorderedListMarker());
                }
            }
            return;
        }

        if(opening) Log.d("TagHandler", "Found an unsupported tag " + tag);
    }

    private static class OrderedListMarker {}
    private static class UnorderedListMarker {}
}
