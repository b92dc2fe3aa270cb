/*
 * A button that cycles through three states, each with its own label, background drawable and text
 * colour. setState applies the look and stores the state. A click toggles between ENABLED and
 * DISABLED before the normal click handling runs, while LOGIN stays unchanged. The labels are read
 * from string resources in every constructor, so setState can use them.
 */
package fi.dalrenor.casiovektoriclient.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import fi.dalrenor.casiovektoriclient.R;

public class StatefulButton extends AppCompatButton
{
    /**
     * The state is null until setState is first called, and performClick switches on it, so
     * setState has to be called before the first click.
     */
    private ButtonState state;
    private String loginLabel;
    private String enabledLabel;
    private String disabledLabel;


    public enum ButtonState
    {
        LOGIN, ENABLED, DISABLED
    }


    public StatefulButton(Context context)
    {
        super(context);

        loadLabels();
    }


    public StatefulButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        loadLabels();
    }


    public StatefulButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        loadLabels();
    }


    @Override
    public boolean performClick()
    {
        // The toggle runs before super.performClick, so click listeners already see the new state;
        // a click in LOGIN leaves the state as it is.
        switch (state)
        {
            case DISABLED:
            case ENABLED:
                toggleState();
                break;
        }

        return super.performClick();
    }


    public ButtonState getState()
    {
        return state;
    }


    public void setState(ButtonState state)
    {
        switch (state)
        {
            case DISABLED:
                setText(disabledLabel);
                setBackground(getResources().getDrawable(R.drawable.statefulbutton_disabled));
                setTextColor(getResources().getColor(R.color.queueDisabledText));
                break;
            case ENABLED:
                setText(enabledLabel);
                setBackground(getResources().getDrawable(R.drawable.statefulbutton_enabled));
                setTextColor(getResources().getColor(R.color.queueEnabledText));
                break;
            // LOGIN reuses the disabled drawable and text colour and differs only by its label.
            case LOGIN:
                setText(loginLabel);
                setBackground(getResources().getDrawable(R.drawable.statefulbutton_disabled));
                setTextColor(getResources().getColor(R.color.queueDisabledText));
                break;
        }

        // The state is stored only after the visuals are applied, so getState reports the state
        // whose look is on screen.
        this.state = state;
    }


    private void loadLabels()
    {
        loginLabel = getContext().getString(R.string.label_queue_login);
        enabledLabel = getContext().getString(R.string.label_queue_enabled);
        disabledLabel = getContext().getString(R.string.label_queue_disabled);
    }


    private void toggleState()
    {
        // Only the two toggleable states are handled; LOGIN leaves the state unchanged.
        switch (state)
        {
            case DISABLED:
                setState(ButtonState.ENABLED);
                break;
            case ENABLED:
                setState(ButtonState.DISABLED);
                break;
        }
    }
}
