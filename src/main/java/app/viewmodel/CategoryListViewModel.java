/*
 * Gets a PageListManager from the application context at construction and passes its categories
 * LiveData through unchanged. It keeps no state of its own, and onCleared only calls the base
 * implementation.
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.pagelist.PageListManager;

import com.syrovio.paint.coloring.model.ModelCategory;

import java.util.ArrayList;

public class CategoryListViewModel extends AndroidViewModel {
    public PageListManager repository;

    public CategoryListViewModel(Application application) {
        super(application);
        this.repository = PageListManager.getInstance(application.getApplicationContext());
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    public LiveData<ArrayList<ModelCategory>> getCategories() {
        return this.repository.getCategories();
    }
}
