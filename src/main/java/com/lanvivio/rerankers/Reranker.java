package com.lanvivio.rerankers;

import com.lanvivio.LanvivioResultSet;
import com.lanvivio.common.status.StatusOr;

import java.util.List;

/**
 * Scores retrieval results against a query and returns them in the reranker's order.
 */
public interface Reranker {

  /**
   * Reranks the given results for the query.
   *
   * @param query the query text; a blank query is an invalid argument
   * @param results the results to score; an empty list yields an empty list
   * @return the results with their new scores, in the order the reranker returned them
   */
  StatusOr<List<LanvivioResultSet.RetrievalResult>> rerank(
      String query,
      List<LanvivioResultSet.RetrievalResult> results);
}
