package com.selvirio.dermlitex.ImageUploadingAndDeletion;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.selvirio.dermlitex.Utils.RetrofitUtils;

/**
 * One TransferUtility for the image uploads. Its S3 client talks to the backend's address with
 * path-style bucket URLs (address/bucket/key). The credentials are placeholders.
 */
public class AWSUtil {

    private static TransferUtility transferUtility;

    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY"));
            s3Client.setEndpoint(RetrofitUtils.backendAddress());
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            transferUtility = new TransferUtility(s3Client, context.getApplicationContext());
        }
        return transferUtility;
    }
}
