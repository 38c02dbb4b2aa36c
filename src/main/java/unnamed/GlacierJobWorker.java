/*
 * Runs one background thread that starts Glacier retrieval jobs for queued transfer items and
 * tracks each job until its output can be downloaded. Callers add work with enqueue, which wakes
 * the thread; each pass of run first reads SNS job notices from per-account SQS queues, then walks
 * the shared job queue and moves each Glacier item through its status codes. initiateJob applies
 * an optional hourly and four-hour byte quota before it asks Glacier for a job. Most of the
 * mutable state, such as the jobId map, the quota totals and the queue sessions, is reached from
 * the worker thread; enqueue only sets the wake-up flags.
 */
package unnamed;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.policy.Action;
import com.amazonaws.auth.policy.Condition;
import com.amazonaws.auth.policy.Policy;
import com.amazonaws.auth.policy.Principal;
import com.amazonaws.auth.policy.Statement;
import com.amazonaws.auth.policy.actions.SQSActions;
import com.amazonaws.auth.policy.conditions.ArnCondition;
import com.amazonaws.services.glacier.model.DescribeJobRequest;
import com.amazonaws.services.glacier.model.DescribeJobResult;
import com.amazonaws.services.glacier.model.JobParameters;
import com.amazonaws.services.glacier.model.ResourceNotFoundException;
import com.amazonaws.services.glacier.model.StatusCode;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.AuthorizationErrorException;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.amazonaws.util.Base64;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread worker to poll Glacier retrieval job queues and issue requests to initiate jobs.
 */
public class GlacierJobWorker extends Thread {
    
    /**
     * Lazily created by getInstance; later calls reuse this thread and ignore their queue
     * argument.
     */
    private static GlacierJobWorker instance = null;
    
    /**
     * Shared by the worker and its QueueSession helper for job, notification and connection
     * messages.
     */
    static final Log log = LogFactory.getLog(GlacierJobWorker.class);
    
    /**
     * The shared transfer queue; run scans its items list each pass and enqueue adds split parts
     * to it.
     */
    private QueueModel jobQueue = null;
    /**
     * Maps Glacier job ids to their tasks so that SNS notices, which carry only a JobId, can
     * update the right item; filled only while useCache is true.
     */
    private Map<String, GlacierRetrievalTask> itemsByJobId = new HashMap<String, GlacierRetrievalTask>();
    /**
     * One notification queue per account and endpoint, keyed as effective login + "@" + endpoint,
     * so items on the same site share one SQS queue and topic subscription.
     */
    private Map<String, QueueSession> queueSessions = new HashMap<String, QueueSession>();
    /** Whether job completion comes as SNS notices through an SQS queue (AWS endpoints only). */
    private boolean useCache = true;
    /**
     * Read by run: while it is true, the notice loop breaks before its first queue and no items
     * are scanned, so each pass only waits.
     */
    boolean stopped = true;
    /**
     * Set by enqueue and cleared by run once a pass finds no Glacier items, so scanning stops when
     * the queue holds none.
     */
    private boolean pending = false;
    /**
     * Seconds left in the current wait, counted down by run; -1 ends the wait at the next check.
     */
    long waitCounter = 0;
        
    /**
     * Bytes requested in the current hour and four-hour windows. The window starts are 0 at first,
     * so the first rate check always opens fresh windows.
     */
    private long hourlyTotal = 0;
    private long fourHourTotal = 0;
    private long hourStart = 0;
    private long fourHourStart = 0;


    /**
     * Sets up and holds one SNS topic feeding one SQS queue for a site, so Glacier can post
     * job-completion notices that run later reads and deletes.
     */
    final class QueueSession {

        AmazonSQSClient sqsClient;
        String queueUrl;
        private AmazonSNSClient snsClient;
        String topicArn;
        private Site request;

        /**
         * Each client reaches the service by prefixing the site endpoint with "sqs." or "sns.".
         * The queue name carries the site id and the topic name does not, so sites share one
         * topic, each with its own queue subscribed to it. Any AWS failure here escapes as an
         * AmazonClientException, which initiateJob catches to turn notifications off.
         */
        public QueueSession(AWSCredentialsProvider creds, ClientConfiguration config, Site request) {
            sqsClient = new AmazonSQSClient(creds, config);
            sqsClient.setEndpoint(GlacierBlobStore.applyEndpointPrefix(request.getEndpoint(), "sqs."));
            
            snsClient = new AmazonSNSClient(creds, config);
            snsClient.setEndpoint(GlacierBlobStore.applyEndpointPrefix(request.getEndpoint(), "sns."));

            this.request = request;
            
            String queueName = "glacier-archive-transfer-dalrinex-" + this.request.getId();
            String topicName = "glacier-archive-transfer-dalrinex";

            CreateQueueResult queue = sqsClient.createQueue(new CreateQueueRequest(queueName));
            
            queueUrl = queue.getQueueUrl();
            
            CreateTopicResult topicResult = snsClient.createTopic(new CreateTopicRequest(topicName));
            topicArn = topicResult.getTopicArn();
            
            // The queue ARN is needed both as the policy resource and as the subscription
            // endpoint, and createQueue returns only the URL.
            String queueArn = (String) sqsClient.getQueueAttributes(new GetQueueAttributesRequest(queueUrl)
                .withAttributeNames("QueueArn"))
                .getAttributes().get("QueueArn");
    
            // allow the topic to send messages to the queue
            Statement statement = new Statement(Statement.Effect.Allow);
            // Any principal is allowed, but the SourceArn condition limits SendMessage to messages
            // coming from this topic.
            statement.setPrincipals(new ArrayList<>(Arrays.asList(new Principal[] {Principal.AllUsers})));
            statement.setActions(new ArrayList<>(Arrays.asList(new Action[] {SQSActions.SendMessage})));
            statement.setResources(new ArrayList<>(Arrays.asList(new com.amazonaws.auth.policy.Resource[] {new com.amazonaws.auth.policy.Resource(queueArn)})));
            statement.setConditions(Arrays.asList(new Condition[] {
                new ArnCondition(ArnCondition.ArnComparisonType.ArnLike, "aws:SourceArn", topicArn)}));

            // setStatements gives the statements their ids
            Policy policy = new Policy();
            policy.setStatements(new ArrayList<>(Arrays.asList(new Statement[] {statement})));
    
            // The policy must be on the queue before subscribing, or SNS deliveries to the queue
            // would be refused.
            sqsClient.setQueueAttributes(new SetQueueAttributesRequest(queueUrl,
                pairsToMap("Policy", policy.toJson())));
    
            snsClient.subscribe(new SubscribeRequest(topicArn, "sqs", queueArn));
        }
        
        /**
         * Failures are swallowed; an undeleted SQS message becomes visible again after its
         * visibility timeout and will be read on a later pass.
         */
        void deleteMessage(Message message) {
            try {
                sqsClient.deleteMessage(new DeleteMessageRequest(queueUrl, message.getReceiptHandle()));
            } catch (Exception e) {
                // ignored
            }
        }
        
        /**
         * Reads the arguments as alternating key and value, so ("Policy", json) gives one entry.
         * An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key
         * keeps its last value.
         */
        private static Map<String, String> pairsToMap(String... keyValuePairs) {
            Map<String, String> map = new HashMap<String, String>();
    
            for ( int i = 0; i < keyValuePairs.length; i += 2 )
                map.put(keyValuePairs[i], keyValuePairs[i + 1]);
    
            return map;
        }

    }

    /**
     * Private so that the only way to get a worker is through getInstance, which also starts the
     * thread.
     */
    private GlacierJobWorker(QueueModel queue) {
        this.jobQueue = queue;
    }
    
    /**
     * The first call builds the worker and starts its run loop; each later call returns that same
     * thread.
     */
    public static GlacierJobWorker getInstance(QueueModel queue) {  
        if (null == instance) {            
            instance = new GlacierJobWorker(queue);
            instance.start();
        }
        return instance;
    }
    
    
    /**
     * Synchronized on the worker so that notifyAll can wake run, which waits on the same monitor.
     * Setting waitCounter to -1 makes the wait loop's next check fail, so a new pass starts within
     * about a second instead of after the full wait.
     */
    public final synchronized void enqueue(TransferJob task) {
        // A task judged large enough is replaced by parts added to the shared queue.
        if (MultiDownloadItem.shouldSplit(task)) {
            MultiDownloadItem.splitIntoParts(this.jobQueue, task);
        }
        // the parts are Glacier items too; the next pass starts now
        pending = true;
        waitCounter = -1;
        notifyAll();
    }
    
    
    /**
     * Called only after Glacier returned a job id. It registers the job for notices and charges
     * the bytes to both quota windows. A ranged item counts only its range length, so a 10 MiB
     * range of a 1 GiB archive adds 10 MiB.
     */
    private synchronized void accountItem(GlacierRetrievalTask item) {
        if (this.useCache) {
            this.itemsByJobId.put(item.jobId, item);
        }

        long size = item.source.getSize();
        if (item.getRange() != null) {
            size = item.getRange().getLength();
        }
        this.fourHourTotal += size;
        this.hourlyTotal += size;
    }
    
    
    /**
     * Starts one Glacier job for the item, or returns without change when the quota forbids it, so
     * the caller's status code stays as it was and a later pass tries again. On success it sets
     * jobId, the dates and status code 2; on failure it marks the item through errorMessage,
     * statusCode and status.
     */
    private void initiateJob(GlacierRetrievalTask item, Date stamp) throws TransferException {
        final long now = stamp.getTime();

        boolean mayInitiate = true;
        if (GlobalOptions.getInstance().obeyGlacierRate) {
            // The rate option is taken as MiB per hour: shifting left by 10 twice multiplies by
            // 1,048,576, so a rate of 100 gives 104,857,600 bytes per hour and 419,430,400 per
            // four hours.
            final long hourlyQuota = (long) GlobalOptions.getInstance().glacierRetrievalRate << 10 << 10;
            final long fourHourQuota = hourlyQuota << 2;
            
            // The windows slide only on a call, with 15 seconds of slack on the hour and a minute
            // on four hours. The four-hour reset is checked only when the hour resets, which
            // happens for every window older than an hour.
            if ((now - this.hourStart) > (60 * 60 * 1000 + 15000)) {      // at least one hour has passed
                this.hourStart = now;
                this.hourlyTotal = 0;
                if ((now - this.fourHourStart) > (4 * 60 * 60 * 1000 + 60000)) {      // at least four hours have passed
                    this.fourHourStart = now;
                    this.fourHourTotal = 0;
                }
            }
            
            // An empty four-hour window always admits the item, however large, so an item above
            // the quota can still run alone. Otherwise both windows must fit: with a 100 MiB
            // hourly quota, 90 MiB already used and a 20 MiB item, it waits, unless this hour has
            // seen nothing yet.
            if (this.fourHourTotal != 0) {                             // ensure at least one item will be processed at a time
                long size = item.source.getSize();
                if (item.getRange() != null) {
                    size = item.getRange().getLength();
                }
                
                mayInitiate = this.fourHourTotal + size <= fourHourQuota &&
                    (this.hourlyTotal + size <= hourlyQuota || this.hourlyTotal == 0);
            }
        }
        if (!mayInitiate) {
            return;
        }

        // Each job uses its own session, which the finally block below clears and closes on every
        // path.
        RemoteSession session = RemoteSession.open((FtpFile)item.source, null);

        if (session == null) {
            return;
        }
        session.setListener(AppResources.getInstance().createSourcePanel(null));

        try {
            if (!session.isConnected()) {
                session.connect();
            }

            GlacierBlobStore s = (GlacierBlobStore)session.client;

            if (s != null && s.apiClient != null && session.isConnected()) {
                FtpFile ftpFile = (FtpFile)item.source;
                if (ftpFile.getSite() == null) {
                    log.error("Source file's site is null");
                    return;
                }
                String endpoint = ((Site)ftpFile.getSite()).getEndpoint();
                String path = ftpFile.getDisplayPath();
                
                String name = GlacierBlobStore.getBucketName(path);
                if (name == null) {
                    log.error("Vault name is null");
                    return;
                }
                
                JobParameters params = null;
                String archiveId = null;

                // A path with no object key names the vault itself, so it is an inventory request;
                // a target ending in .csv asks for CSV output and any other asks for JSON.
                String key = GlacierBlobStore.getObjectKey(path);
                if (key == null) {
                    if (item.ready) {    // handle inventory job
                        if (((TransferJob)item).target.getName().endsWith(".csv")) {
                            params = new JobParameters().withFormat("CSV").withType("inventory-retrieval");
                        } else {
                            params = new JobParameters().withFormat("JSON").withType("inventory-retrieval");
                        }
                    }
                } else {
                    // The archive id is looked up in the cached listing for the site, endpoint,
                    // vault and key; a missing entry or id fails the item for good with status 4
                    // and no job.
                    ObjectEntry entry = DumpCache.getInstance().getEntry(
                        (Site)ftpFile.getSite(), endpoint, name, key);
                    if (entry == null) {
                        item.errorMessage = "StorageObject key not found in cache";
                        item.status = 4;    // failed
                        return;
                    }

                    archiveId = entry.archiveId;
                    if (archiveId == null) {
                        item.errorMessage = "archiveId is null";
                        item.status = 4;    // failed
                        return;
                    }
                    
                    params = new JobParameters();
                    params.setArchiveId(archiveId);
                    params = params.withType("archive-retrieval");
                    params.setTier(item.getTierName());
                    
                    // A range that yields no range string is logged and the job then retrieves the
                    // whole archive.
                    if (item.getRange() != null) {
                        String rangeStr = item.getRange().toRangeString();
                        if (rangeStr == null) {
                            log.error(("The range string for archieve retrieval is null"));
                        } else {
                            params.setRetrievalByteRange(rangeStr);
                        }
                    }
                }

                // Attaching the topic makes Glacier publish completion to SNS, which lets run
                // learn of it from the queue without polling. A session is built only when the
                // endpoint accepts an "sqs." prefix, which the field comment limits to AWS
                // endpoints; with none, the job is started without a topic.
                if (this.useCache) {
                    try {
                        GlacierRetrievalTask entry = (GlacierRetrievalTask)item;
                        Site site = (Site)entry.source.getSite();
                        QueueSession queue = 
                            this.queueSessions.get(site.getEffectiveLogin() + "@"  + site.getEndpoint());
    
                        if (queue == null && GlacierBlobStore.applyEndpointPrefix(site.getEndpoint(), "sqs.") != null) {
                            AWSCredentialsProvider creds = GlacierBlobStore.buildCredentials(site);
                            ClientConfiguration config = GlacierBlobStore.buildClientConfig(site);
                            
                            queue = new QueueSession(creds, config, site);
                            this.queueSessions.put(site.getEffectiveLogin() + "@"  + site.getEndpoint(), queue);
                        }
                        if (queue != null) {
                            params = params.withSNSTopic(queue.topicArn);
                        }
                    } catch (AmazonClientException e) {
                        if (!this.useCache) {
                            log.error(e.getMessage(), e);
                        }
                        this.useCache = false;
                    }
                }

                String msg = 
                    "InitiateJob for " + path + 
                        (archiveId == null ? "" : ",archiveId=" + archiveId) +
                        (item.getRange() == null ? "" : ",range=" + item.getRange().toRangeString()) +
                        ",tier=" + item.getTierName();

                if (session.stepListener != null) {
                    session.stepListener.notifyInfo(msg);
                }
                log.info(msg);
                String jobId = null;
                try {
                    // withSNSTopic returns the same request object, so passing null here removes
                    // the topic from the params that are resent.
                    jobId = s.initiateJob(name, params);
                } catch (AuthorizationErrorException ex) {
                    if (!this.useCache) {
                        log.error(ex.getMessage(), ex);
                        throw ex;
                    }
                    // retry without the notification topic
                    this.useCache = false;
                    params.withSNSTopic(null);
                    jobId = s.initiateJob(name, params);
                }

                // completionDate doubles as the last-check time for the polling schedule in run,
                // so it starts equal to the creation time.
                item.jobId = jobId;
                item.creationDate = new Date(System.currentTimeMillis());
                item.statusCode = 2;    // in progress
                item.completionDate = item.creationDate;

                if (session.stepListener != null) {
                    session.stepListener.notifyError("Succeeded");
                }
                log.info("Successed");

                // Runs only after a job id came back, so items refused by the quota or by errors
                // are never charged.
                accountItem(item);


            } else {
                log.error("FTP client is not connected!");
            }
        } catch (ResourceNotFoundException e) {
            if (session.stepListener != null) {
                session.stepListener.notifyWarning(e.getMessage());
            }
            item.updateProgress(-1);

            item.errorMessage = e.getMessage();
            item.statusCode = 4;    // failed
            item.status = 4;        // failed

        } catch (Exception e) {
            if (session.stepListener != null) {
                session.stepListener.notifyWarning(e.getMessage());
            }
            log.trace(e);
            item.updateProgress(-1);

            item.errorMessage = e.getMessage();
            item.statusCode = 4;    // failed

            Site site = (Site)item.source.getSite();
            if (item.attempts >= site.getMaxUploads()) {
                item.status = 4;    // failed
            }
        } finally {
            session.setListener(null);
            session.close();
        }
    }
    
    /**
     * Main work method: Loop waiting for tasks and processes each in turn.
     */
    @Override
    public void run() {
        // Each pass runs while the application is enabled: read notices, scan items, then wait,
        // with the catch at the end keeping the thread alive after any escaped exception.
        while (AppResources.getInstance().enabled) {
            // set before the pass: an item enqueued during the pass (waitCounter -1) starts the next one at once
            this.waitCounter = 150;
            try {
                // try to use cache to get update events
                try {
                    // Once useCache turns false, no queue is read again and status comes only from
                    // describeJob polling.
                    if (this.useCache) {
                        for (QueueSession queue: this.queueSessions.values()) {
                            if (this.stopped) {
                                break;
                            }
                            
                            // A single receive call per queue per pass returns however many
                            // messages SQS hands back at once; messages left over are read on
                            // later passes.
                            List<Message> messages = queue.sqsClient.receiveMessage(
                                new ReceiveMessageRequest(queue.queueUrl)).getMessages();


                            for (Message message: messages) {
                                String body = message.getBody();
                                // A body that does not start with "{" is taken as Base64 and
                                // decoded before parsing.
                                if (!body.startsWith("{")) {
                                    body = new String(body == null ? (byte[])null : Base64.decode(body));
                                }
                                try {
                                    // The SNS envelope holds the Glacier notice as a JSON string
                                    // in its Message field, so it is parsed twice: once for the
                                    // envelope, then for the inner notice with escaped quotes
                                    // undone.
                                    JsonNode parsed = new ObjectMapper().readTree(body);
                                    String json = parsed.get("Message").asText();
                                    json = json.replace("\\\"", "\"");
                                
                                    JsonNode root = new ObjectMapper().readTree(json);
                                    String jobId = root.get("JobId").asText();
                                    String status = root.get("StatusMessage").asText();
                                    if (jobId != null) {
                                        GlacierRetrievalTask task = this.itemsByJobId.get(jobId);
                                        // A notice for a job this thread did not start is left on
                                        // the queue and not deleted, so it comes back on later
                                        // passes.
                                        if (task == null) {
                                            log.warn("Item not found, jobId = " + jobId);
                                            continue;
                                        }

                                        try {
                                            // completionDate is treated as the last check, so a
                                            // notice also pushes back the next describeJob poll; a
                                            // status that matches none of the three codes leaves
                                            // statusCode unchanged. The message is deleted in
                                            // finally, even if the update throws.
                                            task.completionDate = new Date();
                                            if (StatusCode.Succeeded.toString().equals(status)) {
                                                task.statusCode = 3;    // succeeded
                                            }
                            
                                            if (StatusCode.Failed.toString().equals(status)) {
                                                task.statusCode = 4;    // failed
                                            }

                                            if (StatusCode.InProgress.toString().equals(status)) {
                                                task.statusCode = 2;    // in progress
                                            }

                                        } finally {
                                            queue.deleteMessage(message);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A bad message is wrapped and thrown, which the outer catch
                                    // logs. This ends notice reading for this pass, including any
                                    // remaining queues, and the message stays queued to be read
                                    // again.
                                    throw new AmazonClientException("Unable to parse status message: " + body, e);
                                }
                            }
                        }                                
                    }
                } catch (Exception e) {
                    log.error(e);
                }
                
                // check glacier items for job status and initiate jobs as needed
                if (!this.stopped && this.pending) {
                    boolean hasGlacierItems = false;
                    try {
                        for ( int i = 0; !this.stopped && i < this.jobQueue.items.size(); ++i ) {
                            TransferJob item = this.jobQueue.items.get(i);

                            // Only items of type 14 are handled; any other item is skipped, and
                            // one skipped failed item (status 4) still counts as present and keeps
                            // pending set.
                            if (item.type == 14) {    // glacier item
                                hasGlacierItems = true;
                                if ((item).status == 4) {    // failed
                                    continue;
                                }
                                
                                GlacierRetrievalTask gte = (GlacierRetrievalTask)item;
                                Date stamp = new Date();
                
                                // No creationDate means no job has been started, or a finished job
                                // was reset after 48 hours.
                                if (gte.creationDate == null) {
                                    initiateJob(gte, stamp);
                                    continue;
                                }
                
                                // Status codes: 0 and 2 poll the job when due, 4 drops the old job
                                // and starts a new one, 1 and 4 set 5 then start a job, 3 expires
                                // after 48 hours, and 5 retries initiateJob. Code 5 stays set when
                                // the quota refuses the job, so each later pass tries again.
                                switch (gte.statusCode) {
                                    case 0:
                                    case 2:
                                        boolean reChecked = false;
                                        if (gte.creationDate != null) {
                                            Date lastTime = gte.completionDate;
                                            long before;
                                            long after;
                                            // expected completion window depends on the retrieval tier
                                            switch (gte.tier) {
                                                case 1:
                                                    before = gte.creationDate.getTime() + 1 * 60 * 1000;
                                                    after = gte.creationDate.getTime() + 5 * 60 * 1000;
                                                    break;
                                                case 2:
                                                    before = gte.creationDate.getTime() + 5 * 60 * 60 * 1000;
                                                    after = gte.creationDate.getTime() + 12 * 60 * 60 * 1000;
                                                    break;
                                                default:
                                                    before = gte.creationDate.getTime() + 3 * 60 * 60 * 1000;
                                                    after = gte.creationDate.getTime() + 5 * 60 * 60 * 1000;
                                                    break;
                                            }
                                            // Polls happen only when the time since creation
                                            // crosses a mark. With the default tier and a job
                                            // started at T, before is T+3h, after is T+5h and
                                            // between is T+4h. Since completionDate starts at T,
                                            // the first poll comes after T+4h and the next after
                                            // T+5h. From then on a poll comes whenever two hours
                                            // (after - before) have passed since the last one.
                                            // Passes are about 151 seconds apart, so each poll
                                            // lands up to that much late.
                                            if (lastTime == null) {
                                                reChecked = stamp.getTime() > before;
                                            } else {
                                                long between = (before + after) / 2;
                                                reChecked = lastTime.getTime() < between && stamp.getTime() > between;
                                                if (!reChecked) {
                                                    reChecked = (lastTime.getTime() <= after && stamp.getTime() > after)
                                                        || (lastTime.getTime() > after && stamp.getTime() - lastTime.getTime() > after - before);
                                                }
                                            }
                                        }
                                        if (reChecked) {
                                            // Polling opens its own session, closed in the finally
                                            // block, just as initiateJob does.
                                            RemoteSession session = RemoteSession.open((FtpFile)gte.source, null);
                                            
                                            if (session == null) {
                                                continue;
                                            }
                                            session.setListener(AppResources.getInstance().createSourcePanel(null));
                
                                            try {
                                                if (!session.isConnected()) {
                                                    session.connect();
                                                }
                
                                                GlacierBlobStore s = (GlacierBlobStore)session.client;
                
                                                if (s != null && s.apiClient != null && session.isConnected()) {
                                                    FtpFile ftpFile = (FtpFile)gte.source;
                                                    String path = ftpFile.getDisplayPath();
                                                    String name = GlacierBlobStore.getBucketName(path);
                                                    
                                                    // The account id "-" tells Glacier to use the
                                                    // account that owns the signing credentials.
                                                    DescribeJobRequest descriptor = new DescribeJobRequest().withVaultName(name).withJobId(gte.jobId).withAccountId("-");
                
                                                    DescribeJobResult job = s.apiClient.describeJob(descriptor);
                                                    // The poll time is recorded before the status is
                                                    // read, so the next poll is scheduled from now even
                                                    // when the status is unchanged.
                                                    gte.completionDate = stamp;
                                                    String status = job.getStatusCode();
                                                    if (StatusCode.Succeeded.toString().equals(status)) {
                                                        gte.statusCode = 3;    // succeeded
                                                        
                                                    } else if (Boolean.TRUE.equals(job.getCompleted())) {
                                                        gte.statusCode = 3;    // succeeded
                                                    } else if (StatusCode.Failed.toString().equals(status)) {
                                                        gte.statusCode = 4;    // failed
                                                    } else if (StatusCode.InProgress.toString().equals(status)) {
                                                        gte.statusCode = 2;    // in progress
                                                    }                                
                
                
                                                } else {
                                                    log.error("FTP client is not connected!");
                                                }
                                            } catch (ResourceNotFoundException e) {
                                                if (session.stepListener != null) {
                                                    session.stepListener.notifyWarning(e.getMessage());
                                                }
                                                gte.updateProgress(-1);
                
                                                gte.errorMessage = e.getMessage();
                                                gte.statusCode = 4;    // failed
                                                gte.status = 4;        // failed
                                            } catch (AmazonServiceException e) {
                                                if (session.stepListener != null) {
                                                    session.stepListener.notifyWarning(e.getMessage());
                                                }
                                                gte.updateProgress(-1);
                
                                                gte.errorMessage = e.getMessage();
                                                gte.statusCode = 4;    // failed
                
                                                Site site = (Site)gte.source.getSite();
                                                if (gte.attempts >= site.getMaxUploads()) {
                                                    gte.status = 4;    // failed
                                                }

                                            } catch (Exception e) {
                                                if (session.stepListener != null) {
                                                    session.stepListener.notifyWarning("Retrieve job from Amazon Glacier for " + gte.source.getDisplayPath() + ", " + e.getMessage());
                                                }
                                                gte.updateProgress(-1);
                
                                                gte.errorMessage = e.getMessage();
                
                                                Site site = (Site)gte.source.getSite();
                                                if (gte.attempts >= site.getMaxUploads()) {
                                                    gte.status = 4;    // failed
                                                }
                                            } finally {
                                                session.setListener(null);
                                                session.close();
                                            }
                                        }
                                        break;
                                    case 4:
                                        // The old id is removed from the map so a late notice for
                                        // the failed job cannot update this item.
                                        if (gte.jobId != null) {
                                            this.itemsByJobId.remove(gte.jobId);
                                            gte.jobId = null;
                                        }
                                        // fall through to initiate a new job
                                    case 1:
                                        gte.statusCode = 5;
                                        initiateJob(gte, stamp);
                                        break;
                                    case 3:
                                        long now = stamp.getTime();
                                        // Finished jobs are kept for 48 hours after creation, and
                                        // 48 * 60 * 60 * 1000 is 172,800,000 ms. After that the
                                        // item is reset to status 0 with no dates, so the next
                                        // pass starts a fresh job for it.
                                        boolean renewTimestamps = now - (gte.creationDate == null ? 0 : gte.creationDate.getTime()) < 48 * 60 * 60 * 1000l;
                                        
                                        if (!renewTimestamps) {
                                            gte.statusCode = 0;
                                            gte.creationDate = null;
                                            gte.completionDate = null;
                                        }
                                        break;
                                    case 5:
                                        initiateJob(gte, stamp);
                                        break;
                                    // This exception is not a TransferException, so it escapes to
                                    // the outer catch of the loop, which skips the rest of the
                                    // scan and the wait and starts the next pass at once.
                                    default: throw new IllegalArgumentException("Unknown glacier status: " + gte.statusCode);
                                }
                            }
                        }                              
                    } catch (TransferException e) {
                        // A TransferException from initiateJob ends the scan for this pass; the
                        // warning goes to a source panel when one can be created.
                        if (AppResources.getInstance().createSourcePanel(null) != null) {
                            AppResources.getInstance().createSourcePanel(null).notifyWarning(e.getMessage());
                        }
                    }
                    if (!this.stopped) {
                        // Scanning continues on later passes only while some Glacier item remains,
                        // even if all of them have failed. A pass cut short by stopped keeps the
                        // flag as it was.
                        this.pending = hasGlacierItems;
                    }
                }
                
                try {
                    // With waitCounter at 150, this loop runs 151 one-second waits, about 2.5
                    // minutes. enqueue's notifyAll ends the current wait early, and its -1 makes
                    // the next check exit.
                    while (this.waitCounter >= 0) {
                        --this.waitCounter;
                        synchronized ( this ) {
                            this.wait(1000);
                        }
                    }
                } catch ( InterruptedException ie ) {
                    log.error(ie.getMessage(), ie);
                }
            } catch ( Exception e ) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
