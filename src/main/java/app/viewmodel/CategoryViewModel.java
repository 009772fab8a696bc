/*
 * Tracks one selected category and exposes that category's pages, loading flag and error message,
 * all taken from a PageListRepository obtained through PageListManager. selectCategory must run
 * before the getters or refresh, because until then the store and its LiveData fields are null.
 * Switching to a different category replaces all four references, so observers attached to the
 * earlier LiveData objects keep watching the old category.
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.pagelist.AppSettings;
import app.pagelist.PageListManager;
import app.pagelist.PageListRepository;

import com.syrovio.paint.coloring.model.ModelRemotePageItem;

import java.util.ArrayList;

public class CategoryViewModel extends AndroidViewModel {
    public LiveData<String> errorMessage;
    public PageListRepository categoryStore;
    public LiveData<Boolean> categoryLoading;
    public LiveData<ArrayList<ModelRemotePageItem>> categoryPages;
    public String currentCategory;
    public AppSettings appSettings;
    public PageListManager repository;

    public CategoryViewModel(Application application) {
        super(application);
        this.repository = PageListManager.getInstance(application.getApplicationContext());
        this.appSettings = AppSettings.getInstance(application.getApplicationContext());
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    public PageListManager getRepository() {
        return this.repository;
    }

    public LiveData<String> getErrorMessage() {
        return this.errorMessage;
    }

    public LiveData<Boolean> isCategoryLoading() {
        return this.categoryLoading;
    }

    public LiveData<ArrayList<ModelRemotePageItem>> getCategoryPages() {
        return this.categoryPages;
    }

    public void refresh() {
        // Delegates to whichever store the last selectCategory call picked.
        this.categoryStore.fetchRemote();
    }

    public void selectCategory(String theme) {
        // Selecting the same category again does nothing, so repeated calls keep the existing
        // store and its LiveData instances.
        if (this.currentCategory == null || !this.currentCategory.equals(theme)) {
            this.currentCategory = theme;
            this.categoryStore = this.repository.getPageList(theme);
            this.categoryPages = this.categoryStore.getPages();
            this.categoryLoading = this.categoryStore.getLoading();
            // getErrorMessage returns the store's error LiveData.
            this.errorMessage = this.categoryStore.getError();
        }
    }
}
