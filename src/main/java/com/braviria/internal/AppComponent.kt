/*
 * Builds a dependency graph for one app key, application and config by wiring provider objects,
 * then hands shared instances to an SdkSession through injectInto. Most providers are wrapped in
 * DoubleCheck, so each get returns one instance once it exists, while InstanceFactory entries just
 * hold the constructor arguments. Property initializers run top to bottom, so each provider is
 * declared after the providers it receives. One cycle runs from ApiResponseHandler to the sending
 * queue, the view module, the tracker and back. It is broken by a DelegateFactory that is declared
 * empty and given its target in the init block.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import com.braviria.BraviriaConfig
import com.braviria.BraviriaParams
import dagger.internal.DelegateFactory
import dagger.internal.DoubleCheck
import dagger.internal.InstanceFactory
import dagger.internal.Preconditions
import dagger.internal.Provider

class AppComponent(
    val coreModule: AppModule,
    sessionHolder: SessionHolder,
    apiModule: ApiModule,
    appKey: String,
    application: Application,
    val context: Context,
    config: BraviriaConfig,
    val params: BraviriaParams,
) : ComponentBase() {
    val self: AppComponent = this

    /**
     * Fills each session dependency from the graph. Apart from queueSender, every value comes from
     * a DoubleCheck provider, so repeated calls give sessions the same instances.
     * delegateFactory.get() works here only because the init block has already set its delegate.
     */
    override fun injectInto(session: SdkSession) {
        session.adDataSource = reporterProvider.get()
        session.networkClient = uploaderProvider.get()
        session.adRequestHandler = apiCacheProvider.get()
        session.apiResponseHandler = delegateFactory.get()
        session.appLogger = deviceModuleProvider.get()
        session.eventTracker = trackerProvider.get()
        session.sendingQueue = sendingQueueProvider.get()
        // A new QueueSender is built on each call, wrapping the shared sending queue, which is the
        // same object assigned on the line above.
        session.queueSender = Preconditions.checkNotNullFromProvides(QueueSender(sendingQueueProvider.get()))
        session.idProviderRegistry = collectorsProvider.get()
        session.sessionStorage = connectivityProvider.get()
    }

    val contextFactory = InstanceFactory.create(context)
    /**
     * Not wrapped in DoubleCheck, so whether repeated gets share one instance is left to
     * SharedPrefsProvider. It is passed to the uploader, tracker, preferences and publisher.
     */
    val storageModule = SharedPrefsProvider(coreModule, contextFactory)

    val configProvider = DoubleCheck.provider(
        ConfigModule(
            coreModule,
            InstanceFactory.create(config)
        )
    )
    val paramsFactory = InstanceFactory.create(params)

    val collectorsProvider = DoubleCheck.provider(
        CollectorSet(
            coreModule,
            DeviceInfoModule(coreModule, contextFactory),
            NetworkModule(coreModule, contextFactory),
            AppStateModule(coreModule, contextFactory),
            PermissionModule(coreModule, contextFactory),
            LoggingModule(coreModule, contextFactory),
            EventModule(coreModule, contextFactory),
        )
    )

    val eventQueueProvider = DoubleCheck.provider(
        EventQueueModule(
            coreModule,
            contextFactory,
            paramsFactory,
            collectorsProvider,
            DoubleCheck.provider(ClockModule(coreModule, contextFactory)),
        )
    )

    val keyProvider = DoubleCheck.provider(KeyHolder(sessionHolder))
    val appKeyFactory = InstanceFactory.create(appKey)
    val identifierProvider = DoubleCheck.provider(IdentifierModule(coreModule))

    val uploaderProvider = DoubleCheck.provider(
        UploadModule(
            coreModule,
            contextFactory,
            storageModule,
        ),
    )

    val scheduleProvider = DoubleCheck.provider(ScheduleModule(coreModule, paramsFactory))

    val consentProvider = DoubleCheck.provider(
        ConsentModule(
            coreModule,
            ApiClientModule(
                coreModule,
                contextFactory
            ),
        ),
    )

    /**
     * Empty placeholder. The tracker, analytics, publisher and repository receive it now, but
     * Dagger's DelegateFactory.get() throws IllegalStateException until setDelegate runs in init
     * below.
     */
    val delegateFactory = DelegateFactory<ApiResponseHandler>()

    val trackerProvider = DoubleCheck.provider(
        TrackerModule(
            coreModule,
            configProvider,
            delegateFactory,
            storageModule,
        ),
    )

    val sharedPrefsFactoryProvider = DoubleCheck.provider(SharedPrefsFactory(coreModule, storageModule))

    /**
     * viewModule, sessionModule and receiverModule are plain factories shared by the sending queue
     * and analytics.
     */
    val viewModule = ViewModule(
        coreModule,
        appKeyFactory,
        configProvider,
        paramsFactory,
        identifierProvider,
        uploaderProvider,
        eventQueueProvider,
        scheduleProvider,
        consentProvider,
        trackerProvider,
        sharedPrefsFactoryProvider,
    )

    val sessionModule = SessionModule(
        coreModule,
        configProvider,
        eventQueueProvider,
    )

    val receiverModule = ReceiverModule(
        coreModule,
        sharedPrefsFactoryProvider,
    )

    /**
     * Depends through viewModule on trackerProvider, which depends on delegateFactory, so the
     * delegate cannot be set before this provider exists.
     */
    val sendingQueueProvider: Provider<SendingQueue> = DoubleCheck.provider(
        SendingQueueModule(
            coreModule,
            eventQueueProvider,
            keyProvider,
            viewModule,
            sessionModule,
            receiverModule,
            ContextBoundFactory(
                coreModule,
                contextFactory,
            ),
        ),
    )

    /**
     * Must come after sendingQueueProvider's declaration, because DelegateModule needs it.
     * Dagger's setDelegate throws if it is called a second time on the same DelegateFactory.
     */
    init {
        DelegateFactory.setDelegate(
            delegateFactory,
            DoubleCheck.provider(
                DelegateModule(
                    coreModule,
                    configProvider,
                    sendingQueueProvider,
                )
            ),
        )
    }

    /**
     * One instance shared by the publisher and the repository provider below.
     */
    val bannerConfig = BannerConfig(sessionHolder, keyProvider)

    val analyticsProvider = DoubleCheck.provider(
        Analytics(
            sessionHolder,
            keyProvider,
            viewModule,
            sessionModule,
            receiverModule,
            delegateFactory,
        ),
    )

    val reporterProvider = DoubleCheck.provider(
        Reporter(
            apiModule,
            Publisher(
                sessionHolder,
                contextFactory,
                storageModule,
                configProvider,
                delegateFactory,
                bannerConfig,
                analyticsProvider,
                sendingQueueProvider,
            )
        )
    )

    val apiCacheProvider = DoubleCheck.provider(
        ApiCache(
            coreModule,
            configProvider,
            analyticsProvider,
            Preferences(
                coreModule,
                storageModule
            )
        )
    )

    val deviceModuleProvider = DoubleCheck.provider(DeviceModule(coreModule))
    val connectivityProvider = DoubleCheck.provider(ConnectivityModule(coreModule))
    val coreServiceProvider = DoubleCheck.provider(CoreServiceModule(coreModule))
    /**
     * applicationFactory, adsDirProvider and bridge are not read by injectInto.
     * WebFileLoaderFactory reads them from the component to build its web loader.
     */
    val applicationFactory = InstanceFactory.create(application)
    val adsDirProvider = AdsDirProvider(coreModule, contextFactory)

    val bridge = RepositoryWrapperFactory(
        apiModule,
        RepositoryProvider(
            sessionHolder,
            adsDirProvider,
            delegateFactory,
            Clock(
                sessionHolder,
                contextFactory,
            ),
            bannerConfig,
        ),
    )
}
