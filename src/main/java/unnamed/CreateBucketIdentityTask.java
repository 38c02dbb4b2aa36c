/*
 * Background job, started by ConfigDialog's identity combo listener, that looks up one origin
 * access identity remotely and shows its details in the dialog. It opens a RemoteSession from the
 * dialog's service and credentials, asks the CloudFront service for the identity by its bare ID,
 * and caches the result in the site's bandwidthLimits map and the dialog's identityByPath under
 * the full path. A progress dialog shows during the lookup and is expanded to show the message
 * when a step fails; once opened, the session is closed in a finally block.
 */
package unnamed;

import java.io.IOException;

import org.jets3t.service.CloudFrontService;
import org.jets3t.service.CloudFrontServiceException;
import org.jets3t.service.model.cloudfront.OriginAccessIdentity;
import org.jets3t.service.model.cloudfront.S3Origin;

final class CreateBucketIdentityTask implements Runnable {

	private ConfigDialog configDialog;
	private String identityPath;
	
	/**
	 * @param identityPath the identity chosen in the dialog, with or without the
	 *            "origin-access-identity/cloudfront/" prefix
	 */
	CreateBucketIdentityTask(ConfigDialog configDialog, String identityPath) {
		this.configDialog = configDialog;
		this.identityPath = identityPath;
	}
	
	@Override
	public void run() {
		// Shown before the session opens so the user sees progress during the remote calls.
		ProgressDialog progressDialog = new ProgressDialog(configDialog, 
				Translations.getMessage("Create Origin Access Identity for Private Distribution"), 
				Translations.getMessage("Create Origin Access Identity for Private Distribution"));
		progressDialog.setExpanded(false, true);
		DialogUtils.center(progressDialog);
        progressDialog.setVisible(true);
        
		RemoteSession session = RemoteSession.open(configDialog.service, configDialog.credentials);
		Site site = (Site) configDialog.service.getSite();
		if(session!=null) {
	        try {
				CloudFrontService identityService = session.getIdentityService();
				if(identityService==null) {
					progressDialog.log(Translations.getMessage("Error")+": Failed to create the Cloud Front Service");
					progressDialog.onFinished(true);
					progressDialog.setExpanded(true, true);
					return;
				}
				String wanted = this.identityPath;
				// Strips the library's identity prefix so the lookup receives only the bare ID; an
				// ID given without it passes unchanged.
				if(wanted.startsWith(S3Origin.ORIGIN_ACCESS_IDENTITY_PREFIX))
					wanted = wanted.substring(S3Origin.ORIGIN_ACCESS_IDENTITY_PREFIX.length());
				OriginAccessIdentity limit = identityService.getOriginAccessIdentity(wanted);
				if(limit!=null) {
					String id = limit.getId();
					if(id==null)
						return;
					if(!id.startsWith("origin-access-identity/cloudfront/"))
						id = "origin-access-identity/cloudfront/"+id;
					// Stored under the full path, the key form the dialog uses, so a later
					// selection of this entry can be served from identityByPath.
					site.bandwidthLimits.put(id, limit);
					configDialog.identityByPath.put(id, limit);
					configDialog.canonicalUserIdField.setText(limit.getS3CanonicalUserId());
					// A missing config shows an empty comment.
					configDialog.commentField.setText(limit.getConfig() == null ? "" : limit.getConfig().getComment());
				}
				progressDialog.onFinished(true);
			    progressDialog.cancel();
			} catch (IOException e) {
				progressDialog.log(Translations.getMessage("Error")+": "+e.getMessage());
				progressDialog.onFinished(true);
				progressDialog.setExpanded(true, true);
			} catch (ServiceException e) {
				progressDialog.log(Translations.getMessage("Error")+": "+e.getMessage());
				progressDialog.onFinished(true);
				progressDialog.setExpanded(true, true);
			} catch (CloudFrontServiceException e) {

				progressDialog.log(Translations.getMessage("Error")+": "+e.getMessage());
				progressDialog.onFinished(true);
				progressDialog.setExpanded(true, true);
			}finally {
				// Runs after success or any caught error, releasing the session opened above.
				session.setView((ContentView) null);
	        	session.close();
			}
		}
	}

}
