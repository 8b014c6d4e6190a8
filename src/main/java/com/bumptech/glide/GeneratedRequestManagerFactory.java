/*
 * Builds every RequestManager that Glide's RequestManagerRetriever asks this factory for, always
 * as a GlideRequests made from the same Glide, lifecycle, tree node and context it was handed.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import tv.solvinia.mytvonline.glide.GlideRequests;

/**
 * Makes Glide hand out GlideRequests, which GlideApp.with casts to.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
  @Override
  public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
    return new GlideRequests(glide, lifecycle, treeNode, context);
  }
}
