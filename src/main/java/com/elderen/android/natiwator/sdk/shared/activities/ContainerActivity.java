/*
 * Hosts a set of OrmFragment pages in a ViewPager2, with an optional tab strip. On first creation
 * it builds the fragments by reflection from the class names in FRAGMENT_CLASSES and hands them
 * FRAGMENT_EXTRAS bundles by index. It stores the array with setValue, and the pager adapter, tab
 * titles, page callback and back handling all read that same array through getFragments(). The
 * selected page index is kept under "tabIndex" and restored in onCreate. The toolbar title is
 * applied with a delay once the fragments resume.
 */
package com.elderen.android.natiwator.sdk.shared.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;

public class ContainerActivity extends OrmActivity {

    /**
     * Extra key whose value is either one class name String or a String[]. Each name must be an
     * OrmFragment subclass that Class.newInstance can create.
     */
    public static final String FRAGMENT_CLASSES = "fragmentClasses";
    /**
     * Extra key whose value is either one Bundle, which goes to the first fragment, or a Bundle[]
     * matched to fragments by index.
     */
    public static final String FRAGMENT_EXTRAS = "fragmentExtras";

    private ViewPager2 viewPager;

    /**
     * onPageSelected records the page index so the same page is shown again when onCreate runs
     * next. During dragging or settling, every fragment is told it is not visible; only the idle
     * state reports it as visible.
     */
    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            setTabIndex(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            boolean visible = (state == ViewPager2.SCROLL_STATE_IDLE);

            for (OrmFragment fragment : getFragments())
                fragment.onVisibilityChange(visible);
        }
    };

    private int getTabIndex() {
        // Defaults to 0, the first page, when no index has been stored.
        return (Integer) getValue("tabIndex", 0);
    }

    private void setTabIndex(int index) {
        setValue("tabIndex", index);
    }

    private String getActivityTitle() {
        return getValue("title", null);
    }

    /**
     * Returns null until onCreate stores the array, and onCreate uses that null to decide whether
     * to build fragments.
     */
    private OrmFragment[] getFragments() {
        return getValue("fragments");
    }

    private void setFragments(OrmFragment[] value) {
        setValue("fragments", value);
    }

    /**
     * Defaults to true. When false, only the tab strip is hidden and swiping between pages still
     * works.
     */
    private boolean isPagination() {
        return (Boolean) getValue("pagination", true);
    }

    @Override
    public void save() throws SQLException {

    }

    @Override
    public void exit() throws SQLException {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form);

        // Включить заголовок в приложении
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // Включить стрелку назад в приложение
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Fragments are built only while getFragments() returns null; once an array is stored, it
        // is reused.
        if (getFragments() == null)
            try {
                // Получить аргументы для фрагментов
                Bundle[] args = null;
                Object obj = getValue(FRAGMENT_EXTRAS);
                if (obj != null)
                    if (obj instanceof Bundle)
                        args = new Bundle[] { (Bundle) obj };
                    else
                        args = (Bundle[]) obj;

                // Создать фрагменты, если это первый запуск, не при пересоздании существующего экземпляра
                String[] classNames;
                // FRAGMENT_CLASSES may be a single class name or an array of names. If it is
                // absent, classNames.length throws, and the catch below shows an error and cancels the
                // activity.
                obj = getValue(FRAGMENT_CLASSES);
                if (obj instanceof String) {
                    classNames = new String[] { obj.toString() };
                } else
                    classNames = (String[]) obj;

                OrmFragment[] fragments = new OrmFragment[classNames.length];
                for (int i = 0; i < classNames.length; i++) {
                    OrmFragment fragment = (OrmFragment) Class.forName(classNames[i]).newInstance();
                    fragment.setRetainInstance(true);

                    // For example, with three class names and a single Bundle, only the first
                    // fragment gets arguments and the other two get none.
                    if (args != null && i < args.length)
                        fragment.setArguments(args[i]);

                    fragments[i] = fragment;
                }
                setFragments(fragments);

            } catch (Exception e) {
                e.printStackTrace();

                // Показать сообщение об ошибке
                Toast.makeText(this, R.string.msg_unknown_error, Toast.LENGTH_SHORT).show();

                // Returns before the pager setup, because no fragment array was stored.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

        viewPager = findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(new FragmentStateAdapter(this) {

                @NonNull
                @Override
                public Fragment createFragment(int position) {
                    return getFragments()[position];
                }

                @Override
                public int getItemCount() {
                    return getFragments().length;
                }
            });

            // Set before the callback is registered, so restoring the page does not go through
            // onPageSelected.
            viewPager.setCurrentItem(getTabIndex());

            viewPager.registerOnPageChangeCallback(onPageChangeCallback);

            TabLayout tabLayout = findViewById(R.id.tab_layout);
            if (tabLayout != null) {
                // Each tab's text is the fragment's getTitle() passed to StringHelper.toString,
                // with R.string.unavailable as its second argument.
                if (!isPagination())
                    tabLayout.setVisibility(View.GONE);
                else
                    new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(StringHelper.toString(getFragments()[position].getTitle(), R.string.unavailable))).attach();
            }
        }
    }

    /**
     * The first fragment whose onBackPressed returns true consumes the press, and later fragments
     * are not asked. Only if none consumes it does the default handling run.
     */
    @SuppressWarnings({"SuspiciousMethodCalls"})
    @Override
    public void handleBackPressed() {
        // Если какой-то из фрагментов обрабатывает нажатие кнопки назад, то...
        for (OrmFragment item : getFragments())
            if (item.onBackPressed())
                return;

        super.handleBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Если был нажат home button (стрелка слева в заголовке), то...
        if (item.getItemId() == android.R.id.home) {
            // Routes the toolbar arrow through the dispatcher, so it takes the same path as the
            // system back press, including the fragment checks.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Отложенная установка заголовка
        postDelayed(() -> {
            if (getSupportActionBar() != null) {
                // Получить заголовок активити и установить его в заголовке
                String title = getActivityTitle();
                if (title != null && !title.isEmpty())
                    getSupportActionBar().setTitle(title);
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // viewPager stays null if the layout has no view_pager or if onCreate returned early after
        // an error.
        if (viewPager != null)
            viewPager.unregisterOnPageChangeCallback(onPageChangeCallback);
    }
}
