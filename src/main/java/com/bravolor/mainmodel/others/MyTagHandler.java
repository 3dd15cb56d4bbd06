/*
 * Extends Html.fromHtml output with strikethrough, bulleted lists and numbered lists for the tags
 * handed to this handler, called once per opening and once per closing tag in document order. A
 * stack of enclosing ul/ol tags decides how each li is prefixed, and a separate stack holds the
 * next number for each open ol. Spans are started as zero-width SPAN_MARK_MARK markers at the
 * current end of the text and replaced by ranged spans when the closing tag arrives.
 */
package com.bravolor.mainmodel.others;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class MyTagHandler implements Html.TagHandler {

    private static final int indent = 10;
    /**
     * Leading margin in pixels for nested ordered items: 10 * 5 = 50.
     */
    private static final int listItemIndent = indent * 5;

    /**
     * Marker type only, used to find where an ordered item started; it carries no data.
     */
    private static class OrderedList {
    }

    /**
     * Enclosing list tags with the innermost on top. An li needs an enclosing ul or ol, because
     * peek on an empty stack throws EmptyStackException.
     */
    Stack<String> tagStack = new Stack<String>();

    /**
     * One counter per open ol only, since ul pushes nothing; the top is the number the next item
     * of the innermost ol will show.
     */
    Stack<Integer> listCounters = new Stack<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        // "strike" matches in any case, but "s" matches only in lower case.
        if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
            processStrike(opening, output);
        }
        else if(tag.equalsIgnoreCase("ul")){
            if(opening){
                tagStack.push(tag);
            }else{
                tagStack.pop();
                output.append("\n");
            }
        }else if(tag.equalsIgnoreCase("ol")){
            if(opening){
                tagStack.push(tag);
                // Each ol starts at 1 with its own counter, so a nested list does not disturb the
                // outer numbering, which resumes when the inner counter is popped.
                listCounters.push(1).toString();
            }else{
                tagStack.pop();
                listCounters.pop().toString();
                output.append("\n");
            }
        }
        else if (tag.equalsIgnoreCase("li"))
        {
            if(opening){
                // Starts each item on a new line, without adding one at the very start of the text
                // or after an existing newline.
                if(output.length() > 0 && output.charAt(output.length()-1) !='\n'){
                    output.append("\n");
                }

                final String parentList = tagStack.peek();
                if (parentList.equalsIgnoreCase("ol")){
                    // The marker goes before the prefix so the margin span set at the closing li
                    // covers the number as well as the item text.
                    start(output, new OrderedList());
                    final int length=output.length();
                    // With a counter of 3 this appends "\t\t\t3. ", and the bold span runs from
                    // the pre-append length to the new end, so only the prefix is bold.
                    output.append("\t\t\t" + listCounters.peek().toString()+". ");
                    try {
                    output.setSpan(new StyleSpan(Typeface.BOLD),length,output.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }catch (Exception e){}
                    // Replaces the top counter with the next number, for example 3 becomes 4.
                    listCounters.push(listCounters.pop() + 1);
                }
                else if (parentList.equalsIgnoreCase("ul")) {
                    output.append("\t\t\t"+" \u2022 ");
                }
            } else {
                if (tagStack.peek().equalsIgnoreCase("ul")) {
                    if(output.length() > 0 && output.charAt(output.length()-1) !='\n'){
                        output.append("\n");
                    }
                } else if (tagStack.peek().equalsIgnoreCase("ol")) {
                    if(output.length() > 0 && output.charAt(output.length()-1) !='\n'){
                        output.append("\n");
                    }
                    // tagStack.size() counts the current list, so the margin is 0 at depth 1, 50
                    // at depth 2, and 100 - 50 = 50 at depth 3 or 150 - 100 = 50 at depth 4; only
                    // top-level items get no margin.
                    int len = (tagStack.size()-1)*listItemIndent;
                    if(tagStack.size() > 2){
                        len = len - (tagStack.size()-2)*listItemIndent;
                    }
                    end(output, OrderedList.class, new LeadingMarginSpan.Standard(len));
                }
            }
        }
    }
    /**
     * The zero-width mark stays at this offset while later text is appended after it, recording
     * where the element began.
     */
    private static void start(Editable text, Object mark) {
        int len = text.length();
        try{
            text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
        }catch (Exception e){}
    }

    /**
     * Removes the newest marker of the given kind and puts every replacement span over the range
     * from that marker to the current end of the text.
     */
    private static void end(Editable text, Class<?> kind,
                            Object... replaces) {
        int len = text.length();
        Object obj = getLast(text, kind);
        int where = text.getSpanStart(obj);
        text.removeSpan(obj);
        // An element that produced no text leaves where equal to len; its marker is dropped and no
        // span is added.
        if (where != len) {
            for (Object replace : replaces) {
                try{
                text.setSpan(replace, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }catch (Exception e){}
            }
        }
    }


    private static Object getLast(Spanned text, Class<?> kind)
    {
        // The last span that getSpans returns is treated as the most recently opened marker.
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        }
        return objs[objs.length - 1];
    }

    private void processStrike(boolean opening, Editable output) {
        int len = output.length();
        if(opening) {
            try{
            output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            }catch (Exception e){}
        }else {
            // Only spans still flagged SPAN_MARK_MARK are open markers, so finished strikethroughs
            // from earlier tags are passed over.
            Object obj = getLastSpanWithStartFlag(output, StrikethroughSpan.class);
            int where = output.getSpanStart(obj);
            output.removeSpan(obj);

            if (where != len) {
                try{
                output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }catch (Exception e){}
            }

        }
    }

    private static Object getLastSpanWithStartFlag(Editable text, Class c)
    {
        Object[] spans = text.getSpans(0, text.length(), c);
        Object result = null;

        if (spans.length == 0) {
            return result;
        }

        // Scans from the end so the newest open marker is found first.
        for (int i = spans.length; i > 0; i--) {
            if (text.getSpanFlags(spans[i-1])==Spannable.SPAN_MARK_MARK) {
                result = spans[i-1];
                break;
            }
        }

        return result;
    }

}
