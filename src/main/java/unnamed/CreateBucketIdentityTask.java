package unnamed;

import java.io.IOException;

final class CreateBucketIdentityTask implements Runnable {

	private ConfigDialog configDialog;
	private String bucketName;
	
	CreateBucketIdentityTask(ConfigDialog configDialog, String bucketName) {
		this.configDialog = configDialog;
		this.bucketName = bucketName;
	}
	
	@Override
	public void run() {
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
				IdentityService identityService = session.getIdentityService();
				if(identityService==null) {
					progressDialog.log(Translations.getMessage("Error")+": Failed to create the Cloud Front Service");
					progressDialog.onFinished(true);
					progressDialog.setExpanded(true, true);
					return;
				}
				Limit limit = identityService.getIdentity(this.bucketName);
				if(limit!=null) {
					String id = limit.id;
					if(id==null)
						return;
					if(!id.startsWith("origin-access-identity/cloudfront/"))
						id = "origin-access-identity/cloudfront/"+id;
					site.bandwidthLimits.put(id, limit);
					configDialog.identityByPath.put(id, limit);
					configDialog.canonicalUserIdField.setText(limit.comment);
					configDialog.commentField.setText(limit.s3CanonicalUserId);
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
			} catch (CloudFrontException e) {
				progressDialog.log(Translations.getMessage("Error")+": "+e.getMessage());
				progressDialog.onFinished(true);
				progressDialog.setExpanded(true, true);
			}finally {
				session.setContentView((ContentView) null);
	        	session.disconnect();
			}
		}
	}

}
