/*
 * Shows a two-choice preference as a pair of radio buttons in the preference row's widget area and
 * stores the choice as the string "l" or "r". onSetInitialValue loads the persisted or default
 * string into preferenceValue. onBindView reads that field to check the matching button, then
 * hands each user change to the change listener before keeping and persisting it.
 */
package jp.gr.java_conf.kaguya.AvocadoChecker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Radio22Preference extends Preference {
	private String leftText;
	private String rightText;
	private String preferenceValue = "";

	public Radio22Preference(Context context, AttributeSet attrs) {
		super(context, attrs);

        TypedArray tArray = context.obtainStyledAttributes(
        		attrs, R.styleable.CustomPreference );
        // The labels come from indices 0 and 2 of the CustomPreference styleable; a missing
        // attribute gives null, which leaves the layout's own label in place.
        leftText = tArray.getString(0);
        rightText = tArray.getString(2);
        tArray.recycle();

        setWidgetLayoutResource(R.layout.radio22_preference);
	}

	public Radio22Preference(Context context) {
		this(context, null);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// The field's current value, empty at first, is the fallback when nothing has been
			// persisted yet.
			preferenceValue = getPersistedString(preferenceValue);
		} else {
			preferenceValue = (String)defaultValue;
			persistString(preferenceValue);
		}
	}

	@Override
	protected void onBindView(View view) {
		if (preferenceValue.length() > 0) {
			RadioButton rbLeft = view.findViewById(R.id.radio22_left);
			if (leftText != null) {
				rbLeft.setText(leftText);
			}
			RadioButton rbRight = view.findViewById(R.id.radio22_right);
			if (rightText != null) {
				rbRight.setText(rightText);
			}
			// Only the first character counts, in any case: "Right" checks the right button, while
			// any other first letter checks neither.
			switch (preferenceValue.toLowerCase().charAt(0)) {
			case 'l':
				rbLeft.setChecked(true);
				break;
			case 'r':
				rbRight.setChecked(true);
				break;
			}
		}

		RadioGroup radioGroup = view.findViewById(R.id.radiogroup22);
		radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String newValue;
				switch (checkedId) {
				case R.id.radio22_right:
					newValue = "r";
					break;
				// Any id other than the right button's maps to "l".
				default:
					newValue = "l";
					break;
				}
				// If the listener returns false, the field and the stored value both keep their
				// old value.
				if (callChangeListener(newValue)) {
					preferenceValue = newValue;
					persistString(preferenceValue);
				}
			}
		});

		super.onBindView(view);
	}

	public String getLeftText() {
		return leftText;
	}

	public void setLeftText(String leftText) {
		this.leftText = leftText;
	}

	public String getRightText() {
		return rightText;
	}

	public void setRightText(String rightText) {
		this.rightText = rightText;
	}

}
