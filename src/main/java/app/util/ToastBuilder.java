/*
 * Builds and shows a toast with a custom layout holding a title and a description. make inflates a
 * fresh layout, creates a new Toast on the single shared builder, and returns that builder. The
 * setters then fill or hide the views, and show displays the toast. The builder is shared, so a
 * second make replaces the toast of any earlier chain that has not yet been shown.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syrovio.paint.coloring.R;

public class ToastBuilder {
    public static ToastBuilder instance;

    public Toast toast;

    public static ToastBuilder make(Context context, int toastDuration){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated anew on each make, so visibility set by an earlier chain does not carry over.
        View layout=layoutInflater.inflate(R.layout.item_custom_toast, null);

        if(instance == null){
            instance = new ToastBuilder();
        }

        instance.toast = new Toast(context);
        instance.toast.setView(layout);
        instance.toast.setDuration(toastDuration);
        return instance;
    }

    public ToastBuilder setTitle(CharSequence title){
        // A builder that has not gone through make has no toast and returns null.
        if(toast == null) return null;

        TextView tvTitle = toast.getView().findViewById(R.id.tv_title);
        // An empty or null title hides the view, so the layout leaves no blank gap for it.
        if(TextUtils.isEmpty(title)){
            tvTitle.setVisibility(View.GONE);
        }else{
            tvTitle.setText(title);
        }


        return this;
    }

    public ToastBuilder setDescription(CharSequence desc){
        if(toast == null) return null;

        TextView tvDesc = toast.getView().findViewById(R.id.tv_desc);
        // The description follows the same rule: empty or null hides it.
        if(TextUtils.isEmpty(desc)){
            tvDesc.setVisibility(View.GONE);
        }else{
            tvDesc.setText(desc);
        }


        return this;
    }

    public ToastBuilder setGravity(int gravity, int x, int y){
        if(toast == null) return null;

        toast.setGravity(gravity, x, y);

        return this;
    }

    public void show(){
        // Does nothing when no toast was built.
        if(toast!= null){
            toast.show();
        }
    }
}
