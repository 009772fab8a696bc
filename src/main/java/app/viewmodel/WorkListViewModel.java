/*
 * Exposes the saved work list from PageListManager's work repository. Unlike the other view models
 * here, it passes the Application itself to getInstance rather than getApplicationContext().
 */
package app.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.pagelist.PageListManager;

import com.syrovio.paint.coloring.model.Work;

import java.util.ArrayList;

public class WorkListViewModel extends AndroidViewModel {
    public PageListManager repository;

    public WorkListViewModel(Application application) {
        super(application);
        this.repository = PageListManager.getInstance(application);
    }

    public PageListManager getRepository() {
        return this.repository;
    }

    public LiveData<ArrayList<Work>> getWorks() {
        return this.repository.getWorkRepository().getWorkList();
    }
}
