/*
 * Feeds an expandable FAQ list from string-array resources: categories become groups, and each
 * category's questions become its children. The constructor loads every array and maps the first
 * four category names to the video/audio, premium, crash and other question arrays, in that order.
 * Child rows show the question text rendered as HTML. getFaq pairs a question with the answer at
 * the same index, for callers that need both.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zensalin.screenrecorder.R;
import com.zensalin.screenrecorder.model.FAQ;

import java.util.HashMap;

public class FaqAdapter extends BaseExpandableListAdapter {

    private Context context;
    private String[] categories;
    /**
     * Keyed by category name, so two equal category names would share one entry and the later put
     * would win.
     */
    private HashMap<String, String[]> questionsByCategory;
    private String[] crashQuestions;
    private String[] crashAnswers;
    private String[] premiumQuestions;
    private String[] premiumAnswers;
    private String[] otherQuestions;
    private String[] otherAnswers;
    private String[] videoAudioQuestions;
    private String[] videoAudioAnswers;

    public FaqAdapter(Context context) {
        this.context = context;
        questionsByCategory = new HashMap<>();
        // The categories array needs at least four entries, and only the first four get question
        // arrays; getChild and getChildrenCount look up every group through this map.
        categories = context.getResources().getStringArray(R.array.faq_categories);
        crashQuestions = context.getResources().getStringArray(R.array.faq_questions_crash);
        otherQuestions = context.getResources().getStringArray(R.array.faq_questions_others);
        premiumQuestions = context.getResources().getStringArray(R.array.faq_questions_premium);
        videoAudioQuestions = context.getResources().getStringArray(R.array.faq_questions_video_audio);
        questionsByCategory.put(categories[0], videoAudioQuestions);
        questionsByCategory.put(categories[1], premiumQuestions);
        questionsByCategory.put(categories[2], crashQuestions);
        questionsByCategory.put(categories[3], otherQuestions);
        // Answers are read by the same index as their questions, so each answer array must be at
        // least as long as its question array.
        crashAnswers = context.getResources().getStringArray(R.array.faq_answers_crash);
        otherAnswers = context.getResources().getStringArray(R.array.faq_answers_others);
        premiumAnswers = context.getResources().getStringArray(R.array.faq_answers_premium);
        videoAudioAnswers = context.getResources().getStringArray(R.array.faq_answers_video_audio);
    }

    private void setHtmlText(TextView textView, String source) {
        // FROM_HTML_MODE_COMPACT is available from Nougat on; older versions use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT));
        } else {
            textView.setText(Html.fromHtml(source));
        }
    }

    /**
     * Group positions 0 to 3 follow the same order as the map puts in the constructor, and any
     * other group gives null. For example, getFaq(2, 1) pairs the second crash question with the
     * second crash answer.
     */
    public FAQ getFaq(int groupPosition, int childPosition) {
        switch (groupPosition) {
            case 0:
                return new FAQ(videoAudioQuestions[childPosition], videoAudioAnswers[childPosition]);
            case 1:
                return new FAQ(premiumQuestions[childPosition], premiumAnswers[childPosition]);
            case 2:
                return new FAQ(crashQuestions[childPosition], crashAnswers[childPosition]);
            case 3:
                return new FAQ(otherQuestions[childPosition], otherAnswers[childPosition]);
        }
        return null;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks the group's array up by category name, so a child index past the end of that array
        // throws ArrayIndexOutOfBoundsException.
        return this.questionsByCategory.get(categories[groupPosition])[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);

        // A recycled row is reused as is, and only its text is replaced.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with no parent means the XML root's layout_ attributes are not applied.
            convertView = inflater.inflate(R.layout.faq_item, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.txt_question);
        setHtmlText(txtListChild, childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is the length of the question array, not the answer array.
        return this.questionsByCategory.get(categories[groupPosition]).length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return this.categories.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.faq_group, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        // The bold typeface is set on every bind, so a recycled header always ends up bold.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
