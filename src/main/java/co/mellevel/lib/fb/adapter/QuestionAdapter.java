/*
 * Drives a RecyclerView of feedback rows from a list of ViewModel objects shared with the caller.
 * getItemViewType returns each model's type, onCreateViewHolder inflates the matching layout, and
 * only question rows are bound to data. The adapter writes into the shared list as the user edits:
 * the check box state goes to the model and the typed detail goes to its QuestionBean, so the
 * answers can be read from the same list afterwards. The config map is read once, in the
 * constructor, for the email rule and the user id.
 */
package co.mellevel.lib.fb.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.fb.activity.ACSendMailActivity;
import co.mellevel.lib.fb.other.QuestionBean;
import co.mellevel.lib.fb.other.ViewModel;

import java.util.ArrayList;
import java.util.Map;

/**
 * Feedback list: one row per model, in list order, the row kind being the model type (0 header,
 * 1 question, 2 footer). A checked question shows its detail field, whose text goes to the bean.
 * The footer takes the email and offers the mail screen.
 */
public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<ViewModel<QuestionBean>> mList;
    private boolean mEmailRequired;
    private int mUserId;

    public QuestionAdapter(Context context, ArrayList<ViewModel<QuestionBean>> list, Map<String, Object> config) {
        mContext = context;
        mList = list;
        // Only a Boolean true counts; a missing key, null or the string "true" all leave the email
        // optional.
        mEmailRequired = Boolean.TRUE.equals(config.get("email_required"));
        Object userId = config.get(ACFeedbackActivity.USER_ID);
        // Only an Integer value is taken; any other type, such as a Long or a String, leaves 0,
        // which the footer treats as no user.
        mUserId = userId instanceof Integer ? (Integer) userId : 0;
        // An item of priority 9 (e.g. "Others" carrying the caller's text) starts checked.
        for (ViewModel<QuestionBean> model : list) {
            // Preselection happens once, here, by changing the caller's models; priorities 9 and
            // above qualify, so 9 and 10 start checked while 8 does not.
            if (model.getType() == ViewModel.TYPE_QUESTION && model.getBean().getPriority() >= 9) {
                model.setChecked(true);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Types 1 and 2 get their own holders; every other type, including header 0, falls through
        // to the plain header view at the end.
        if (viewType == ViewModel.TYPE_QUESTION) {
            return new QuestionVH(inflater.inflate(R.layout.item_fb_question, parent, false));
        } else if (viewType == ViewModel.TYPE_FOOTER) {
            FooterVH footer = new FooterVH(inflater.inflate(R.layout.item_fb_footer, parent, false));
            // The hint is set once per footer holder, since the config flag is fixed for the
            // adapter's life.
            footer.mailEt.setHint(mEmailRequired ? R.string.fb_hint_email_required : R.string.fb_hint_email_optional);
            footer.sendMailTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ACSendMailActivity.class);
                    // 0 stands for an unknown user, so the extra is left out rather than sent as
                    // 0.
                    if (mUserId != 0) {
                        intent.putExtra(ACFeedbackActivity.USER_ID, mUserId);
                    }
                    mContext.startActivity(intent);
                }
            });
            return footer;
        }
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the static
        // header view.
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_fb_header, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer carry no per-position data; the email typed in the footer stays in its
        // EditText, which is why mailEt is public.
        if (holder instanceof QuestionVH) {
            ((QuestionVH) holder).bind(mList.get(position));
        }
    }

    static class QuestionVH extends RecyclerView.ViewHolder {
        private CheckBox categoryCb;
        private TextView descTv;
        private EditText detailEt;
        /**
         * The row's current model; it is null while bind fills the views, and the listeners below
         * write only when it is set.
         */
        private ViewModel<QuestionBean> model;

        QuestionVH(View itemView) {
            super(itemView);
            categoryCb = itemView.findViewById(R.id.cb_question);
            descTv = itemView.findViewById(R.id.tv_question_desc);
            detailEt = itemView.findViewById(R.id.et_question_detail);
            categoryCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (model != null) {
                        model.setChecked(isChecked);
                        // The detail field is shown only for checked rows; unchecking hides it but
                        // keeps the typed text in the bean.
                        detailEt.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                }
            });
            detailEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (model != null) {
                        // Every edit overwrites the bean's detail with the full current text, so
                        // the bean always holds what the field shows.
                        model.getBean().setDetail(s.toString());
                    }
                }
            });
        }

        /**
         * The model is detached while the views are filled, so that refilling writes nothing back.
         */
        void bind(ViewModel<QuestionBean> model) {
            this.model = null;
            QuestionBean bean = model.getBean();
            categoryCb.setText(bean.getCategory());
            // The check listener ignores this change because model is null, so the detail field's
            // visibility is set by hand below.
            categoryCb.setChecked(model.isChecked());
            descTv.setText(bean.getDesc());
            // An empty or null description hides the line instead of leaving a blank gap.
            descTv.setVisibility(TextUtils.isEmpty(bean.getDesc()) ? View.GONE : View.VISIBLE);
            detailEt.setHint(bean.getTips());
            detailEt.setText(bean.getDetail());
            detailEt.setVisibility(model.isChecked() ? View.VISIBLE : View.GONE);
            // Attaching the model last means only later user edits reach it.
            this.model = model;
        }
    }

    public static class FooterVH extends RecyclerView.ViewHolder {
        public EditText mailEt;
        private TextView sendMailTv;

        FooterVH(View itemView) {
            super(itemView);
            mailEt = itemView.findViewById(R.id.et_fb_email);
            sendMailTv = itemView.findViewById(R.id.tv_fb_send_mail);
        }
    }
}
