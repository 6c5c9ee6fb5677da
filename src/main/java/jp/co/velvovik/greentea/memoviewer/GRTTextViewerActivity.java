/*
 * Loads one memo's title and body by the id passed in the intent and shows the body in a
 * selectable, scrollable text view, highlighting each place the search word occurs.
 */
package jp.co.velvovik.greentea.memoviewer;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.memo.db.MemoDbManager;
import app.memo.db.MemoTable;

/**
 * Read-only view of the memo p_tvmid; the search word "word", when given, is highlighted.
 */
public class GRTTextViewerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives -1; when no row is found, the title and body stay empty.
		long memoId = getIntent().getLongExtra("p_tvmid", -1);
		String word = getIntent().getStringExtra("word");

		Cursor cur = ((MemoTable) MemoDbManager.getTable(this, 1)).queryById(memoId);
		String title = cur.getCount() > 0 ? cur.getString(cur.getColumnIndexOrThrow("title")) : "";
		String body = cur.getCount() > 0 ? cur.getString(cur.getColumnIndexOrThrow("body")) : "";
		cur.close();

		SpannableString text = new SpannableString(body);
		// The length check also keeps the loop from running forever, since an empty word matches
		// at every index and i would never advance.
		if (word != null && word.length() > 0) {
			// The search resumes after each match, so matches never overlap and are
			// case-sensitive: the word "aa" in "aaaa" marks 0 to 2 and 2 to 4.
			for (int i = body.indexOf(word); i >= 0; i = body.indexOf(word, i + word.length())) {
				text.setSpan(new BackgroundColorSpan(0xFF4C9A2A), i, i + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		TextView textView = new TextView(this);
		textView.setTextIsSelectable(true);
		textView.setText(text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(textView);
		setContentView(scroll);
		setTitle(title);
	}
}
