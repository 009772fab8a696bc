/*
 * Declares storing, deleting and listing Work records in a works table.
 */
package app.pagelist;

import com.syrovio.paint.coloring.model.Work;

import java.util.List;

public interface WorkDao {
  void insert(Work work);

  void delete(Work work);

  List<Work> getAllWorks();
}
