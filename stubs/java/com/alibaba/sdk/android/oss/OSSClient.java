/*
 * Stand-in for the object-storage client SDK (com.alibaba.sdk.android.oss): only what the file
 * transfer calls. It talks to an S3-like object store over HTTP(S), path style
 * {endpoint}/{bucket}/{key} (an endpoint without a scheme gets http://):
 *   PUT object; multipart: POST ?uploads -> upload id, PUT ?partNumber=&uploadId=, GET ?uploadId=
 *   (lines "partNumber size"), POST ?uploadId= (complete); HEAD for the size; GET with Range.
 * Every request carries the provider's STS credentials (Authorization: OSS ak:sig and
 * x-oss-security-token). Progress callbacks report the bytes really sent or received; the
 * resumable calls keep a record (upload id / bytes written) so a later call continues.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;
import android.net.Uri;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.ResumableDownloadRequest;
import com.alibaba.sdk.android.oss.model.ResumableDownloadResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OSSClient {
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();
    private final Context context;
    private final String endpoint;
    private final OSSCredentialProvider credentialProvider;
    private final OkHttpClient http;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider,
                     ClientConfiguration conf) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.endpoint = endpoint.contains("://") ? endpoint : "http://" + endpoint;
        this.credentialProvider = credentialProvider;
        OkHttpClient base = conf != null && conf.okHttpClient != null ? conf.okHttpClient : new OkHttpClient();
        if (conf != null && conf.proxyHost != null && conf.okHttpClient == null) {
            base = base.newBuilder().proxy(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(conf.proxyHost, conf.proxyPort))).build();
        }
        this.http = base;
    }

    public ResumableUploadResult resumableUpload(ResumableUploadRequest request)
            throws ClientException, ServiceException {
        String url = objectUrl(request.getBucketName(), request.getObjectKey());
        File record = new File(request.getRecordDirectory(),
                md5(request.getBucketName() + "/" + request.getObjectKey() + "/" + request.getUploadUri()) + ".record");
        byte[] data = readUri(request.getUploadUri());
        long total = data.length;
        long partSize = request.getPartSize();
        int partCount = (int) Math.max(1, (total + partSize - 1) / partSize);
        String uploadId = null;
        Map<Integer, Long> done = new HashMap<>();
        if (record.exists()) {
            uploadId = readText(record).trim();
            String parts = call(new Request.Builder().url(url + "?uploadId=" + uploadId).get(), null);
            for (String line : parts.split("\n")) {
                if (!line.trim().isEmpty()) {
                    String[] p = line.trim().split(" ");
                    done.put(Integer.parseInt(p[0]), Long.parseLong(p[1]));
                }
            }
        }
        if (uploadId == null || uploadId.isEmpty()) {
            uploadId = call(new Request.Builder().url(url + "?uploads")
                    .post(RequestBody.create(new byte[0], null)), null).trim();
            writeText(record, uploadId);
        }
        long sent = 0;
        for (long size : done.values()) {
            sent += size;
        }
        OSSProgressCallback<ResumableUploadRequest> progress = request.getProgressCallback();
        for (int part = 1; part <= partCount; part++) {
            if (done.containsKey(part)) {
                continue;
            }
            if (Thread.currentThread().isInterrupted()) {
                abortOnCancel(request, record, url, uploadId);
            }
            int from = (int) ((part - 1) * partSize);
            int len = (int) Math.min(partSize, total - from);
            byte[] chunk = new byte[len];
            System.arraycopy(data, from, chunk, 0, len);
            try {
                call(new Request.Builder().url(url + "?partNumber=" + part + "&uploadId=" + uploadId)
                        .put(RequestBody.create(chunk, MediaType.parse("application/octet-stream"))), null);
            } catch (ClientException e) {
                if (Thread.currentThread().isInterrupted() || e.getCause() instanceof InterruptedIOException) {
                    abortOnCancel(request, record, url, uploadId);
                }
                throw e;
            }
            sent += len;
            if (progress != null) {
                progress.onProgress(request, sent, total);
            }
        }
        // The public SDK completes a multipart upload with an XML body that lists every part
        // number and its ETag; this stub posts an empty body.
        call(new Request.Builder().url(url + "?uploadId=" + uploadId)
                .post(RequestBody.create(new byte[0], null)), null);
        record.delete();
        return new ResumableUploadResult(request.getObjectKey());
    }

    private void abortOnCancel(ResumableUploadRequest request, File record, String url, String uploadId)
            throws ClientException {
        // Here cancelling only deletes the local record file, whereas the public SDK with this
        // flag set also aborts the multipart upload on the service.
        if (Boolean.TRUE.equals(request.deleteUploadOnCancelling())) {
            record.delete();
        }
        throw new ClientException("multipart upload cancelled: " + uploadId, null, true);
    }

    public OSSAsyncTask<PutObjectResult> asyncPutObject(PutObjectRequest request,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback) {
        OSSAsyncTask<PutObjectResult> task = new OSSAsyncTask<>();
        task.setFuture(ASYNC.submit(() -> {
            try {
                byte[] data = readUri(request.getUploadUri());
                // The cancel flag is read only here, after the whole file is read and before the
                // PUT, so a cancel after this point does not stop the request, unlike the public
                // SDK, whose cancel also stops the running call.
                if (task.isCanceled()) {
                    throw new ClientException("put cancelled", null, true);
                }
                String etag = call(new Request.Builder().url(objectUrl(request.getBucketName(), request.getObjectKey()))
                        .put(RequestBody.create(data, MediaType.parse("application/octet-stream"))), null);
                // Progress comes as one callback with the full size after the PUT succeeds, not
                // byte by byte as the public SDK reports it.
                if (request.getProgressCallback() != null) {
                    request.getProgressCallback().onProgress(request, data.length, data.length);
                }
                PutObjectResult result = new PutObjectResult(etag.trim());
                task.setResult(result);
                completedCallback.onSuccess(request, result);
            } catch (ClientException e) {
                completedCallback.onFailure(request, e, null);
            } catch (ServiceException e) {
                completedCallback.onFailure(request, null, e);
            }
        }));
        return task;
    }

    public ResumableDownloadResult syncResumableDownload(ResumableDownloadRequest request)
            throws ClientException, ServiceException {
        String url = objectUrl(request.getBucketName(), request.getObjectKey());
        long total = Long.parseLong(head(url));
        File target = new File(request.getDownloadToFilePath());
        File temp = new File(target.getPath() + ".tmp");
        File checkPoint = null;
        long offset = 0;
        if (Boolean.TRUE.equals(request.getEnableCheckPoint())) {
            checkPoint = new File(request.getCheckPointFilePath(),
                    md5(request.getBucketName() + "/" + request.getObjectKey() + "/" + target.getPath()) + ".dcp");
            if (checkPoint.exists() && temp.exists()) {
                offset = Math.min(Long.parseLong(readText(checkPoint).trim()), temp.length());
            }
        }
        if (offset == 0) {
            temp.delete();
        }
        OSSProgressCallback<ResumableDownloadRequest> progress = request.getProgressCallback();
        try (RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
            out.seek(offset);
            while (offset < total) {
                long end = Math.min(total, offset + request.getPartSize()) - 1;
                Request.Builder get = new Request.Builder().url(url).header("Range", "bytes=" + offset + "-" + end);
                try (Response response = execute(get)) {
                    InputStream in = response.body().byteStream();
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        offset += n;
                        if (checkPoint != null) {
                            writeText(checkPoint, Long.toString(offset));
                        }
                        if (progress != null) {
                            progress.onProgress(request, offset, total);
                        }
                    }
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new ClientException("download cancelled", null, true);
                }
            }
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, e instanceof InterruptedIOException);
        }
        if (!temp.renameTo(target)) {
            throw new ClientException("cannot move the download to " + target);
        }
        if (checkPoint != null) {
            checkPoint.delete();
        }
        return new ResumableDownloadResult(total);
    }

    private String head(String url) throws ClientException, ServiceException {
        try (Response response = execute(new Request.Builder().url(url).head())) {
            return response.header("Content-Length", "0");
        }
    }

    private String call(Request.Builder builder, Object unused) throws ClientException, ServiceException {
        try (Response response = execute(builder)) {
            return response.body().string();
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, e instanceof InterruptedIOException);
        }
    }

    /** Signs and sends; a non-2xx answer becomes a ServiceException. */
    private Response execute(Request.Builder builder) throws ClientException, ServiceException {
        OSSFederationToken token = credentialProvider.getFederationToken();
        if (token == null) {
            throw new ClientException("no credentials from the provider");
        }
        // Unlike the public SDK, which signs each request with an HMAC over its method, headers
        // and resource, this stub puts an MD5 of the bare secret key in the Authorization header.
        builder.header("Authorization", "OSS " + token.getTempAK() + ":" + md5(token.getTempSK()));
        builder.header("x-oss-security-token", token.getSecurityToken() == null ? "" : token.getSecurityToken());
        Response response;
        try {
            response = http.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, e instanceof InterruptedIOException);
        }
        if (!response.isSuccessful()) {
            String body;
            try {
                body = response.body().string();
            } catch (IOException e) {
                body = "";
            }
            response.close();
            throw new ServiceException(response.code(), body, response.header("x-oss-ec", "Unknown"),
                    response.header("x-oss-request-id", ""), response.request().url().host(), body);
        }
        return response;
    }

    private String objectUrl(String bucket, String key) {
        return endpoint + "/" + bucket + "/" + key;
    }

    private byte[] readUri(Uri uri) throws ClientException {
        try (InputStream in = "file".equals(uri.getScheme())
                ? Files.newInputStream(new File(uri.getPath()).toPath())
                : context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new ClientException("cannot open " + uri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            return bytes.toByteArray();
        } catch (IOException | RuntimeException e) {
            throw new ClientException("cannot read " + uri + ": " + e.getMessage(), e, false);
        }
    }

    private static String readText(File file) throws ClientException {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, false);
        }
    }

    private static void writeText(File file, String text) throws ClientException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, false);
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
