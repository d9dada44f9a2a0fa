/*
 * Shows a full-screen dimmed quit dialog with nine app icons chosen at random, plus buttons to
 * quit or stay. The constructor records the host activity and a package name to leave out.
 * onCreate fills links with drawable-to-package pairs through addlink, which skips that package,
 * then draws nine distinct entries at random into the app1..app9 slots. Each slot keeps its
 * package name as its view tag, and LinkListener reads that tag to launch the app or open its
 * store page.
 */
package velnerel.game.closing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Random;

public class QuitDialogWithIcons extends Dialog 
{
    /**
     * Host activity; the constructor casts the context to it, so the dialog must be built with an
     * Activity.
     */
    Activity mainActivity;
    /**
     * Maps a drawable resource id to a package name; onCreate removes each entry once it has been
     * placed in a slot.
     */
    SparseArray<String> links = new SparseArray<String>();
    String strExcludePackage; // for exclude myself

    public QuitDialogWithIcons(Context context)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mainActivity = (Activity)context;
        // The excluded name is the host's own package after one fixed substring replacement, so
        // addlink leaves the running app out of the offers.
        strExcludePackage = mainActivity.getPackageName().replace("td_r_google", "td_google");
    }

    void addlink(int iconid, String packageName)
    {
        // The comparison ignores case; any other package is stored, replacing an earlier entry
        // with the same icon id.
        if(packageName.compareToIgnoreCase(strExcludePackage)!=0)
            links.put(iconid, packageName);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A dim amount of 0.8 darkens the activity behind strongly; FLAG_DIM_BEHIND, set above, is
        // what makes dimAmount apply.
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.ms_quit_dialog);

        //
        // add url icons
        //
        addlink(R.drawable.icon_card_sam, "velnerel.game.CardSam.Google");
        addlink(R.drawable.icon_tkg, "velnerel.game.ms3.Google");
        addlink(R.drawable.icon_spot, "velnerel.game.HiddenEye.AM");
        addlink(R.drawable.icon_speed, "velnerel.game.wscc.Google");
        addlink(R.drawable.icon_puzzle, "velnerel.game.PuzzleRoad.Google");
        addlink(R.drawable.icon_reversi, "velnerel.game.wrc.Google");
        addlink(R.drawable.icon_mahjong, "velnerel.game.rs.Google");
        addlink(R.drawable.icon_mc, "velnerel.game.mc.Google");
        addlink(R.drawable.icon_td, "velnerel.game.td_google");
        addlink(R.drawable.icon_wcc, "velnerel.game.wcc.Google");
        addlink(R.drawable.icon_zombie, "velnerel.game.ToyZ_Google");
        addlink(R.drawable.icon_taxi2, "velnerel.game.Taxi.GG");

        LinkListener listener = new LinkListener();
        Random rnd = new Random();
        // This relies on app1 through app9 having consecutive ids, as they do in R, so the loop
        // visits exactly nine slots.
        for(int id=R.id.app1;id<=R.id.app9;++id)
        {
            ImageView app = (ImageView)findViewById(id);
            // A random index into the remaining entries picks a drawable id; removing that entry
            // afterwards keeps the nine icons distinct.
            int key = links.keyAt(rnd.nextInt(links.size()));
            String n = links.get(key);
            links.remove(key);
            app.setTag(n);
            app.setImageResource(key);
            app.setOnClickListener(listener);
        }

        findViewById(R.id.OK).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Ends the host activity, which is the actual quit; Cancel below only closes the
                // dialog.
                mainActivity.finish();
            }
        });
        findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    class LinkListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            String strPackageName = (String)v.getTag();
            Intent intent = mainActivity.getPackageManager()
                    .getLaunchIntentForPackage(strPackageName);
            // With no launch intent, meaning the package is not installed or has no launcher
            // entry, a market URI for its details page is opened instead.
            if(intent == null)
                intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+strPackageName));
            try {
                mainActivity.startActivity(intent);
                mainActivity.finish();
            }
            catch (Exception e) {
                // Reached when startActivity throws, for example when nothing can handle the
                // market URI; finish is skipped, so the host activity stays open.
                Toast.makeText(QuitDialogWithIcons.this.getContext(), "Reinstall Google Play,please.", Toast.LENGTH_LONG).show();
            }
        }
    }

}
