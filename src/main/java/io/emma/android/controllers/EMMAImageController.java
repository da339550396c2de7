/*
 * Loads remote images through Glide, whose entry points are looked up by reflection. glideCommons
 * builds a request by calling Glide.with and then load with a GlideUrl. loadImage sends that
 * request into an ImageView, while loadCropImage first applies a circle crop and hands the
 * resulting Drawable to an EMMALoadImageInterface. Exceptions from either path are caught and
 * logged, so callers get no image rather than an exception.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import io.emma.android.interfaces.EMMALoadImageInterface;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EMMAImageController {
	/**
	 * Private constructor, because the class is used only through its static methods.
	 */
	private EMMAImageController() {

	}

	/**
	 * Needs Glide.with(Context) and a load(Object) method on the returned manager; a mismatch
	 * throws NoSuchMethodException to the caller's handlers.
	 */
	private static Object glideCommons(Context context, String imageUrl) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
		String glideClassName = "com.bumptech.glide.Glide";
		String glideUrlClassName = "com.bumptech.glide.load.model.GlideUrl";

		// Dynamic to not enforce glide transitive dependency

		// Get with
		Class<?> glide = Class.forName(glideClassName);

		// Get glide with method
		Method withMethod = glide.getMethod("with", Context.class);

		// Invoke glide with
		Object requestManager = withMethod.invoke(null, context);

		// Get new glide url and parse the string
		Constructor<?> glideUrlConstructor = Class.forName(glideUrlClassName).getConstructor(String.class);

		// Create a new glide url object with the URL
		Object url = glideUrlConstructor.newInstance(imageUrl);
		// load is looked up with an Object parameter so that the GlideUrl passes through the
		// generic overload.
		Method loadMethod = requestManager.getClass().getMethod("load", Object.class);
		return loadMethod.invoke(requestManager, url);
	}

	public static void loadImage(Context context, String url, ImageView imageView){
		try{

			Object request = glideCommons(context, url);
			// into(ImageView) starts the load and binds the result to the view.
			Method methodInto = request.getClass().getMethod("into", ImageView.class);
			methodInto.invoke(request, imageView);

		} catch (ClassNotFoundException e) {
			EMMALog.e("Glide library not found", e);
		} catch (NoSuchMethodException e) {
			EMMALog.e("Glide library exits but methods do not. Check version", e);
		} catch (InvocationTargetException e) {
			EMMALog.e("Invocation error", e);
		} catch (IllegalAccessException e) {
			EMMALog.e("Illegal access error", e);
		} catch (Exception e) {
			EMMALog.e("Cannot load image: ", e);
		}
	}

	public static void loadCropImage(Context context, String url, final EMMALoadImageInterface loadImageInterface){
		try{
			Object request = glideCommons(context, url);

			// Dynamic to not enforce glide transitive dependency
			// Crop transformation is not available in all versions
			if (EMMAUtils.hasMethod(request, "circleCrop")) {

				// Both branches replace request with the builder they return, so the crop becomes
				// part of what into loads.
				Method circleCropMethod = request.getClass().getMethod("circleCrop");
				request = circleCropMethod.invoke(request);

			} else {
				String requestOptionsClassName = "com.bumptech.glide.request.RequestOptions";
				Class<?> requestOptionsClass = Class.forName(requestOptionsClassName);
				Method circleCropTransform = requestOptionsClass.getMethod("circleCropTransform");
				Object transformation = circleCropTransform.invoke(null);
				Method applyMethod = request.getClass().getMethod("apply", requestOptionsClass);
				request = applyMethod.invoke(request, transformation);
			}

			// into is resolved by the Target type so the anonymous SimpleTarget is accepted; the
			// callback fires only in onResourceReady, so a failed load never reaches it.
			Class<?> targetClass = Class.forName("com.bumptech.glide.request.target.Target");
			Method intoMethod = request.getClass().getMethod("into", targetClass);
			intoMethod.invoke(request, new SimpleTarget<Drawable>(){
				@Override
				public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
					loadImageInterface.onLoaded(resource);
				}
			});

		} catch (ClassNotFoundException e) {
			EMMALog.e("Glide library not found", e);
		} catch (NoSuchMethodException e) {
			EMMALog.e("Glide library exits but methods do not. Check version", e);
		} catch (InvocationTargetException e) {
			EMMALog.e("Invocation error", e);
		} catch (IllegalAccessException e) {
			EMMALog.e("Illegal access error", e);
		} catch (Exception e) {
			EMMALog.e("Cannot load image: ", e);
		}
	}
}
