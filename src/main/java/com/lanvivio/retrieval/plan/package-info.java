/**
 * Marks the planner package under JSpecify, so unannotated types there default to non-null.
 */
@NullMarked
package com.lanvivio.retrieval.plan;

import org.jspecify.annotations.NullMarked;
