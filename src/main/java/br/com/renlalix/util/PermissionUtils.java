/*
 * Requests runtime permissions through the Dexter library and reports the outcome to a
 * PermissionResultCallback. One overload checks a single permission and forwards Dexter's granted
 * or denied response. The other checks several and folds the report into one call. Both show a
 * rationale dialog whose OK button lets the request go on and whose dismissal cancels it through
 * the PermissionToken.
 */
package br.com.renlalix.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import br.com.renlalix.R;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

public class PermissionUtils {

	// esta classe serve para solicitar alguma permissao ao usuario de uma forma compativel com o AppCompat
	public static void checkPermission(final Context context, String permission, final int rationaleMessageId, final PermissionResultCallback permissionResultCallback){
		// While Dexter already has a request pending, the call does nothing and the callback is
		// never invoked, so the caller gets no result for that attempt.
		if(!Dexter.isRequestOngoing()) {
			Dexter.checkPermission(new PermissionListener() {

				@Override
				public void onPermissionGranted(PermissionGrantedResponse response) {
					// avisar para quem estah chamando a classe que uma permissao foi concedida com sucesso
					permissionResultCallback.onPermissionGranted(response);
				}

				@Override
				public void onPermissionDenied(PermissionDeniedResponse response) {
					// avisar para quem estah chamando a classe que a permissao foi negada
					permissionResultCallback.onPermissionDenied(response);
				}

				@Override
				public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
					// Passes the token on, so the user's choice in the dialog decides whether the
					// request goes on.
					showPermissionRationaleDialog(context, token, rationaleMessageId);
				}
			}, permission);
		}
	}

	/**
	 * Varargs overload: the permissions come last so that any number can be passed, and the result
	 * is all-or-nothing.
	 */
	public static void checkPermission(final Context context, final int rationaleMessageId, final PermissionResultCallback permissionResultCallback, String... permission){
		if(!Dexter.isRequestOngoing()) {
			Dexter.checkPermissions(new MultiplePermissionsListener() {

				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					// Both branches pass null instead of a response object, so callbacks used with
					// this overload must not read the response. A single refused permission is
					// enough to report denied.
					if (report.areAllPermissionsGranted())
					{
						permissionResultCallback.onPermissionGranted(null);
					}
					else
					{
						permissionResultCallback.onPermissionDenied(null);
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, final PermissionToken token) {
					// Builds the same dialog as showPermissionRationaleDialog, written inline.
					AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(rationaleMessageId).setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							token.continuePermissionRequest();
						}
					}).setNegativeButton(R.string.global_cancel, null).show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							token.cancelPermissionRequest();
						}
					});
				}
			}, permission);
		}
	}

	/**
	 * Shows the app name as title and the given string resource as message. Cancel has no listener
	 * of its own; closing the dialog by any route reaches the dismiss listener, which cancels the
	 * token.
	 */
	private static void showPermissionRationaleDialog(Context context, final PermissionToken token, int rationaleMessageId){
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage(rationaleMessageId).setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				token.continuePermissionRequest();
			}
		}).setNegativeButton(R.string.global_cancel, null).show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				token.cancelPermissionRequest();
			}
		});
	}

	/**
	 * Receives the result of either overload; the multi-permission overload always passes null.
	 */
	public interface PermissionResultCallback {

		void onPermissionGranted(PermissionGrantedResponse response);
		void onPermissionDenied(PermissionDeniedResponse response);
	}
}
