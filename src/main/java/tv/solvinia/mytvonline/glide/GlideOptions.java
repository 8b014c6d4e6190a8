/*
 * Subclass of Glide's RequestOptions whose overrides only narrow each chaining method's return
 * type to GlideOptions. A chain such as sizeMultiplier(...).priority(...) therefore keeps the
 * subclass type without casts at the call site. Every override delegates to the superclass and
 * casts the result, relying on it being this object or a copy of it.
 */
package tv.solvinia.mytvonline.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings("unused")
public final class GlideOptions extends RequestOptions implements Cloneable {
  @Override
  public GlideOptions sizeMultiplier(float value) {
    return (GlideOptions) super.sizeMultiplier(value);
  }

  @Override
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  @Override
  public GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public GlideOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  public GlideOptions placeholder(int id) {
    return (GlideOptions) super.placeholder(id);
  }

  @Override
  public GlideOptions error(int id) {
    return (GlideOptions) super.error(id);
  }

  @Override
  public GlideOptions skipMemoryCache(boolean skip) {
    return (GlideOptions) super.skipMemoryCache(skip);
  }

  @Override
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @Override
  public GlideOptions signature(Key key) {
    return (GlideOptions) super.signature(key);
  }

  /**
   * Returns an independent copy, so later changes to it leave these options untouched.
   */
  @Override
  public GlideOptions clone() {
    return (GlideOptions) super.clone();
  }

  /**
   * Stores a typed value that decoders later look up by the same Option key.
   */
  @Override
  public <Y> GlideOptions set(Option<Y> option, Y value) {
    return (GlideOptions) super.set(option, value);
  }

  @Override
  public GlideOptions decode(Class<?> clazz) {
    return (GlideOptions) super.decode(clazz);
  }

  @Override
  public GlideOptions downsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  /**
   * Unlike centerCrop, the optional variants apply only to resource types that support the
   * transformation and skip it for others.
   */
  @Override
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @Override
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @Override
  public GlideOptions transform(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  /**
   * Merges the other options into these; values set in the other options replace the ones here.
   */
  @Override
  public GlideOptions apply(BaseRequestOptions<?> other) {
    return (GlideOptions) super.apply(other);
  }

  /**
   * After locking, further changes throw unless autoClone was called, which makes each change
   * apply to a fresh copy instead.
   */
  @Override
  public GlideOptions lock() {
    return (GlideOptions) super.lock();
  }

  @Override
  public GlideOptions autoClone() {
    return (GlideOptions) super.autoClone();
  }
}
