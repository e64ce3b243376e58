/*
 * Defines the fixed LeanIX meta-model vocabulary: namespace IRIs with their prefixes, fact-sheet
 * class names, token-to-individual maps, property local names and a table of cross-type
 * relationships. Worksheet `rel*` columns are listed per relationship class and split by
 * direction. Two lookups are derived from that split: FIELD_TO_RELATIONSHIP maps every column to
 * its class, and AGAINST_DIRECTION holds the columns read backwards. relationshipFor joins the two
 * with byQualifiedClass to return a Relationship and an inversion flag. subTypeClassFor separately
 * normalises free-text SubType tokens against SUB_TYPES and SUB_TYPE_ALIASES, and all of this
 * state is read-only once the object has initialised.
 */
package archi.linked.converter.leanix

/**
 * The LeanIX meta-model (LMM) vocabulary: namespaces, fact-sheet classes, value tokens and the
 * mapping of `rel*` worksheet fields to relationships.
 */
object LeanIxVocabulary {

    /** LMM `#onto` namespace, bound to [PREFIX]. */
    const val NS = "https://meta.linked.archi/leanix/onto#"
    /**
     * Prefix for NS; it differs from PREFIX_V3 and PREFIX_ARCH_PROCESSES, so all three namespaces
     * can be bound side by side without a clash.
     */
    const val PREFIX = "lmm"

    /** LMM v3 meta-model `#onto` namespace, bound to [PREFIX_V3]. */
    const val NS_V3 = "https://meta.linked.archi/leanix/v3/onto#"
    /**
     * Prefix for NS_V3, kept apart from PREFIX because FACT_SHEET_CLASSES_V3 reuses names such as
     * Application and Interface that also appear in FACT_SHEET_CLASSES.
     */
    const val PREFIX_V3 = "lmm3"

    /** Architecture-processes namespace, bound to [PREFIX_ARCH_PROCESSES]. */
    const val NS_ARCH_PROCESSES = "https://meta.linked.archi/arch-processes#"
    /**
     * Prefix for NS_ARCH_PROCESSES, a namespace outside the leanix path used by the other
     * constants here.
     */
    const val PREFIX_ARCH_PROCESSES = "ap"

    /** Name of the LMM fact-sheet base class. */
    const val FACT_SHEET = "FactSheet"

    /** Top-level fact-sheet types, specialised further by [SUB_TYPES]. */
    val FACT_SHEET_TYPES = setOf(
        "Objective", "Initiative", "Platform", "BusinessCapability", "Organization",
        "BusinessContext", "Application", "Interface", "DataObject", "ITComponent",
        "TechCategory", "Provider", "System", "DataProduct", "Contract",
    )

    /** SubTypes per parent fact-sheet type. */
    val SUB_TYPES: Map<String, Set<String>> = mapOf(
        "Initiative" to setOf("Idea", "Program", "Project", "Epic"),
        "Organization" to setOf("BusinessUnit", "Region", "LegalEntity", "Team", "Customer"),
        "BusinessContext" to setOf("ValueStream", "CustomerJourney", "Process", "Product", "ESGCapability"),
        "Application" to setOf("BusinessApplication", "AIAgent", "Microservice", "Extension"),
        "Interface" to setOf("LogicalInterface", "API", "MCPServer"),
        "ITComponent" to setOf("SaaS", "PaaS", "IaaS", "Software", "Hardware", "Service", "AIModel"),
    )

    /** Alternative normalised SubType tokens, mapped to the canonical name above. */
    private val SUB_TYPE_ALIASES = mapOf("businessproduct" to "Product")

    /** All fact-sheet classes: the types plus every SubType. */
    val FACT_SHEET_CLASSES = FACT_SHEET_TYPES + SUB_TYPES.values.flatten()

    /** LMM v3 fact-sheet classes. */
    val FACT_SHEET_CLASSES_V3 = setOf(
        "Application", "BusinessCapability", "UserGroup", "Project", "Process", "Product",
        "ITComponent", "TechCategory", "TechPlatform", "Interface", "DataObject", "Provider",
    )

    /** Local name of the SubType property. */
    const val SUB_TYPE = "subType"

    /** Local name of the completion property. */
    const val COMPLETION = "completion"

    /** Local name of the fact-sheet status property. */
    const val FACT_SHEET_STATUS = "factSheetStatus"

    /** Fact-sheet status tokens mapped to the local names of their LMM individuals. */
    val STATUSES = mapOf(
        "ACTIVE" to "StatusActive",
        "ARCHIVED" to "StatusArchived",
        "BROKEN" to "StatusBroken",
    )

    /** Local name of the lifecycle-stage property. */
    const val AT_LIFECYCLE_STAGE = "atLifecycleStage"

    /** Lifecycle stage tokens mapped to the local names of their LMM individuals. */
    val LIFECYCLE_STAGES = mapOf(
        "plan" to "Plan",
        "phaseIn" to "PhaseIn",
        "active" to "Active",
        "phaseOut" to "PhaseOut",
        "endOfLife" to "Retired",
    )

    /**
     * Lifecycle-phase reification:
     *
     * ```
     * fact sheet ─hasLifecyclePhase→ LifecyclePhase node ─phaseStart→ date
     * ```
     */
    const val LIFECYCLE_PHASE_CLASS = "LifecyclePhase"
    /**
     * Property local name for the fact-sheet-to-phase edge in the diagram above; it pairs with
     * LIFECYCLE_PHASE_CLASS as the node type and PHASE_START as the node's date property.
     */
    const val HAS_LIFECYCLE_PHASE = "hasLifecyclePhase"

    /** Start date of a lifecycle phase. */
    const val PHASE_START = "phaseStart"

    /**
     * Subscription reification: the class, the property linking a fact sheet to it, and the
     * properties of a subscription node.
     */
    const val SUBSCRIPTION_CLASS = "Subscription"
    /**
     * Property local name for the edge from a fact sheet to a SUBSCRIPTION_CLASS node; the four
     * names below are properties of that node, not of the fact sheet.
     */
    const val HAS_SUBSCRIPTION = "hasSubscription"
    /**
     * Property local name on a subscription node for its type; the token values in
     * SUBSCRIPTION_TYPES use the same capitalisation as the ACCOUNTABLE constant.
     */
    const val SUBSCRIPTION_TYPE = "subscriptionType"
    const val SUBSCRIPTION_ROLE = "subscriptionRole"
    /**
     * Property local name for the subscriber's e-mail; it is a separate name from SUBSCRIBER on
     * the next line.
     */
    const val SUBSCRIBER_EMAIL = "subscriberEmail"
    const val SUBSCRIBER = "subscriber"

    /** Subscription type token of the accountable subscription. */
    const val ACCOUNTABLE = "Accountable"

    /** LeanIX subscription type keys mapped to their tokens. */
    val SUBSCRIPTION_TYPES = mapOf(
        "RESPONSIBLE" to "Responsible",
        "ACCOUNTABLE" to "Accountable",
        "OBSERVER" to "Observer",
    )

    /** Viewpoints namespace, bound to [PREFIX_VIEWPOINTS]. */
    const val NS_VIEWPOINTS = "https://meta.linked.archi/leanix/viewpoints#"
    /**
     * Prefix for NS_VIEWPOINTS; it is distinct from PREFIX and PREFIX_V3, so each of the three
     * leanix namespaces has its own prefix.
     */
    const val PREFIX_VIEWPOINTS = "lmmvp"

    /** Known viewpoint tokens. */
    val VIEWPOINTS = setOf(
        "ApplicationPortfolio", "TechnologyLandscape", "InterfaceMap", "CapabilityMap", "TransformationRoadmap",
    )

    /**
     * Tag reification: the class, the property linking a fact sheet to it, and the properties
     * of a tag node.
     */
    const val TAG_CLASS = "Tag"
    /**
     * Property local name for the edge from a fact sheet to a TAG_CLASS node; TAG_NAME and
     * TAG_GROUP are properties of that node.
     */
    const val HAS_TAG = "hasTag"
    const val TAG_NAME = "tagName"
    const val TAG_GROUP = "tagGroup"

    /**
     * A cross-type relation, declared in the subject→object direction.
     *
     * [qualifiedClass] is the reified-relationship class; [unqualified] and [qualified] name the
     * direct and the qualified property.
     */
    data class Relationship(
        val qualifiedClass: String,
        val unqualified: String,
        val qualified: String,
        val domains: Set<String>,
        val ranges: Set<String>,
    )

    /** All relationships, including the fact-sheet hierarchy. */
    val RELATIONSHIPS = listOf(
        Relationship(
            "Supports", "supports", "qualifiedSupports",
            domains = setOf("Application", "Platform", "Initiative", "BusinessCapability", "DataProduct", "Provider", "Microservice"),
            ranges = setOf("BusinessCapability", "BusinessContext", "Objective", "Platform", "Initiative", "BusinessApplication", "Extension"),
        ),
        Relationship(
            "Uses", "uses", "qualifiedUses",
            domains = setOf("Application", "Organization", "Interface", "System"),
            ranges = setOf("ITComponent", "Application", "DataProduct"),
        ),
        Relationship(
            "Owns", "owns", "qualifiedOwns",
            domains = setOf("Organization", "Team"),
            ranges = setOf("Objective", "Initiative", "BusinessContext", "ITComponent", "Microservice"),
        ),
        Relationship(
            "Affects", "affects", "qualifiedAffects",
            domains = setOf("Initiative"),
            ranges = setOf("Platform", "Application", "BusinessContext", "DataObject", "Interface", "ITComponent", "TechCategory", "System"),
        ),
        Relationship(
            "Improves", "improves", "qualifiedImproves",
            domains = setOf("Objective", "Initiative"),
            ranges = setOf("BusinessCapability", "ESGCapability"),
        ),
        Relationship(
            "Provides", "provides", "qualifiedProvides",
            domains = setOf("Application", "Provider"),
            ranges = setOf("Interface", "Contract"),
        ),
        Relationship(
            "Consumes", "consumes", "qualifiedConsumes",
            domains = setOf("Application"),
            ranges = setOf("Interface", "DataProduct"),
        ),
        Relationship("Crud", "crud", "qualifiedCrud", domains = setOf("Application"), ranges = setOf("DataObject")),
        Relationship("Transfers", "transfers", "qualifiedTransfers", domains = setOf("Interface"), ranges = setOf("DataObject")),
        Relationship("Offers", "offers", "qualifiedOffers", domains = setOf("Provider"), ranges = setOf("ITComponent")),
        Relationship("BelongsTo", "belongsTo", "qualifiedBelongsTo", domains = setOf("ITComponent"), ranges = setOf("TechCategory")),
        Relationship("Implements", "implements", "qualifiedImplements", domains = setOf("ITComponent"), ranges = setOf("Platform")),
        Relationship("Runs", "runs", "qualifiedRuns", domains = setOf("Platform"), ranges = setOf("Application")),
        Relationship(
            "RunsOn", "runsOn", "qualifiedRunsOn",
            domains = setOf("Application", "AIAgent"),
            ranges = setOf("System", "BusinessApplication"),
        ),
        Relationship(
            "IsAssociatedWith", "isAssociatedWith", "qualifiedIsAssociatedWith",
            domains = setOf("BusinessContext", "BusinessCapability"),
            ranges = setOf("BusinessCapability", "ESGCapability"),
        ),
        Relationship("Produces", "produces", "qualifiedProduces", domains = setOf("Application"), ranges = setOf("DataProduct")),
        Relationship("Realizes", "realizes", "qualifiedRealizes", domains = setOf("DataProduct"), ranges = setOf("DataObject")),
        Relationship(
            "DerivesFrom", "derivesFrom", "qualifiedDerivesFrom",
            domains = setOf("DataProduct"), ranges = setOf("DataProduct"),
        ),
        Relationship("IsAttachedTo", "isAttachedTo", "qualifiedIsAttachedTo", domains = setOf("Contract"), ranges = setOf("Application")),
        Relationship("Powers", "powers", "qualifiedPowers", domains = setOf("Extension"), ranges = setOf("BusinessApplication")),
        Relationship(
            "FactSheetHierarchy", "parentOf", "qualifiedFactSheetHierarchy",
            domains = setOf("FactSheet"), ranges = setOf("FactSheet"),
        ),
    )

    /**
     * Index from qualified class name to its Relationship, used by relationshipFor. Every
     * qualifiedClass in RELATIONSHIPS is unique, so no entry overwrites another; associateBy would
     * keep the last entry if two entries shared a name.
     */
    private val byQualifiedClass = RELATIONSHIPS.associateBy { it.qualifiedClass }

    /** Inverse-direction fields in one flat set (drives [relationshipFor]'s inversion flag). */
    private val AGAINST_DIRECTION: Set<String> by lazy {
        // This is lazy because RELATION_FIELDS is declared below it, and an eager initializer here
        // would read it before it is set. The set takes every backward column from every class;
        // for example, relObjectiveToPlatform yields true. relToParent is added because the
        // hierarchy columns are not in RELATION_FIELDS, and parentOf runs from parent to child.
        // relToChild stays out of the set, so it counts as forward.
        RELATION_FIELDS.flatMap { it.third }.toSet() + "relToParent"
    }

    /**
     * Per relationship class, the `rel*` worksheet fields running in its own direction and those
     * running against it.
     */
    private val RELATION_FIELDS: List<Triple<String, List<String>, List<String>>> by lazy {
        // Each Triple holds a qualified class name, its forward columns and its backward columns.
        // The class name must equal a qualifiedClass in RELATIONSHIPS, or relationshipFor returns
        // null for those columns even though FIELD_TO_RELATIONSHIP maps them. A column listed as
        // backward under any class is flagged as inverted everywhere, because AGAINST_DIRECTION is
        // one flat set.
        listOf(
            Triple(
                "Supports",
                listOf(
                    "relApplicationToBusinessCapability", "relApplicationToBusinessContext",
                    "relApplicationToProcess", "relApplicationToProduct", "relApplicationToValueStream",
                    "relPlatformToObjective", "relInitiativeToObjective",
                    "relBusinessCapabilityToPlatform", "relDataProductToInitiative",
                    "relDataProductToBusinessCapability", "relProviderToInitiative",
                ),
                listOf(
                    "relBusinessCapabilityToApplication", "relBusinessContextToApplication",
                    "relProcessToApplication", "relProductToApplication", "relValueStreamToApplication",
                    "relObjectiveToPlatform", "relObjectiveToInitiative",
                    "relPlatformToBusinessCapability", "relInitiativeToDataProduct",
                    "relBusinessCapabilityToDataProduct", "relInitiativeToProvider",
                ),
            ),
            Triple(
                "Uses",
                listOf(
                    "relApplicationToITComponent", "relOrganizationToApplication",
                    "relInterfaceToITComponent", "relSystemToITComponent",
                    "relOrganizationToDataProduct", "relUserGroupToApplication",
                ),
                listOf(
                    "relApplicationToOwningUserGroup", "relITComponentToApplication",
                    "relApplicationToOrganization", "relITComponentToInterface",
                    "relITComponentToSystem", "relDataProductToOrganization",
                ),
            ),
            Triple(
                "Owns",
                listOf(
                    "relOrganizationToObjective", "relOrganizationToInitiative",
                    "relOrganizationToBusinessContext", "relOrganizationToITComponent",
                ),
                listOf(
                    "relObjectiveToOrganization", "relInitiativeToOrganization",
                    "relBusinessContextToOrganization", "relITComponentToOrganization",
                    "relApplicationToOwningTeam",
                ),
            ),
            Triple(
                "Affects",
                listOf(
                    "relInitiativeToApplication", "relInitiativeToPlatform",
                    "relInitiativeToBusinessContext", "relInitiativeToDataObject",
                    "relInitiativeToInterface", "relInitiativeToITComponent",
                    "relInitiativeToTechCategory", "relInitiativeToSystem",
                ),
                listOf(
                    "relApplicationToInitiative", "relPlatformToInitiative",
                    "relBusinessContextToInitiative", "relDataObjectToInitiative",
                    "relInterfaceToInitiative", "relITComponentToInitiative",
                    "relTechCategoryToInitiative", "relSystemToInitiative",
                ),
            ),
            Triple(
                "Improves",
                listOf("relObjectiveToBusinessCapability", "relInitiativeToBusinessCapability"),
                listOf("relBusinessCapabilityToObjective", "relBusinessCapabilityToInitiative"),
            ),
            Triple(
                "Provides",
                listOf("relApplicationToInterface", "relApplicationToProvidedInterface", "relProviderToContract"),
                listOf("relInterfaceToProviderApplication", "relInterfaceToApplication", "relContractToProvider"),
            ),
            Triple("Consumes", listOf("relApplicationToConsumedInterface"), listOf("relInterfaceToConsumerApplication")),
            Triple("Crud", listOf("relApplicationToDataObject"), listOf("relDataObjectToApplication")),
            Triple("Transfers", listOf("relInterfaceToDataObject"), listOf("relDataObjectToInterface")),
            Triple("Offers", listOf("relProviderToITComponent"), listOf("relITComponentToProvider")),
            Triple("BelongsTo", listOf("relITComponentToTechCategory"), listOf("relTechCategoryToITComponent")),
            Triple("Implements", listOf("relITComponentToPlatform"), listOf("relPlatformToITComponent")),
            Triple("Runs", listOf("relPlatformToApplication"), listOf("relApplicationToPlatform")),
            Triple("RunsOn", listOf("relApplicationToSystem"), listOf("relSystemToApplication")),
            Triple(
                "IsAssociatedWith",
                listOf(
                    "relBusinessContextToBusinessCapability", "relProcessToBusinessCapability",
                    "relValueStreamToBusinessCapability",
                ),
                listOf(
                    "relBusinessCapabilityToBusinessContext", "relBusinessCapabilityToProcess",
                    "relBusinessCapabilityToValueStream",
                ),
            ),
            Triple("Realizes", listOf("relDataProductToDataObject"), listOf("relDataObjectToDataProduct")),
            Triple("IsAttachedTo", listOf("relContractToApplication"), listOf("relApplicationToContract")),
        )
    }

    /** `rel*` worksheet field → the qualified relationship class it encodes, hierarchy columns included. */
    val FIELD_TO_RELATIONSHIP: Map<String, String> = buildMap {
        // Forward and backward columns map to the same class, so direction is not recorded in this
        // map; only AGAINST_DIRECTION carries it. If a column were listed under two classes, put
        // would keep the later class.
        RELATION_FIELDS.forEach { (qualifiedClass, forward, backward) ->
            (forward + backward).forEach { put(it, qualifiedClass) }
        }
        // The hierarchy columns are added by hand because RELATION_FIELDS does not list them.
        // HIERARCHY_TO_CHILD and HIERARCHY_CLASS are declared further down, but as const vals they
        // are compile-time constants, so their position does not affect this initializer.
        put(HIERARCHY_TO_CHILD, HIERARCHY_CLASS)
        put(HIERARCHY_TO_PARENT, HIERARCHY_CLASS)
    }

    /** SubType class of [type] for a worksheet token (case and separators ignored), null when unknown. */
    fun subTypeClassFor(type: String, token: String): String? {
        // The token is lowercased, then every character that is not a letter or digit is removed.
        // For example, "Business Unit" and "business-unit" both become "businessunit". An empty or
        // all-punctuation token becomes "", which matches no candidate, so the method returns
        // null.
        val key = token.lowercase().filter(Char::isLetterOrDigit)
        // A type with no SubTypes, such as Platform, returns null here before any alias is
        // checked.
        val candidates = SUB_TYPES[type] ?: return null
        SUB_TYPE_ALIASES[key]?.let { if (it in candidates) return it }
        // Candidates are only lowercased, not stripped of separators, so this works because every
        // SubType name is purely alphanumeric. For example, "IaaS" becomes "iaas" and matches
        // token "IAAS". If no candidate matches, firstOrNull returns null.
        return candidates.firstOrNull { it.lowercase() == key }
    }

    /** Worksheet hierarchy columns — both encode the same containment edge. */
    const val HIERARCHY_TO_PARENT = "relToParent"
    /**
     * Both hierarchy columns map to HIERARCHY_CLASS in FIELD_TO_RELATIONSHIP, and isHierarchy
     * accepts exactly these two. relationshipFor marks only relToParent as inverted, so relToChild
     * reads in the parentOf direction.
     */
    const val HIERARCHY_TO_CHILD = "relToChild"

    /**
     * Resolves a `rel*` worksheet [field] to its encoded [Relationship] and whether the column
     * runs against the relationship's own direction.
     * Null for fields that do not encode a relation.
     */
    fun relationshipFor(field: String): Pair<Relationship, Boolean>? =
        FIELD_TO_RELATIONSHIP[field]?.let(byQualifiedClass::get)?.let { it to (field in AGAINST_DIRECTION) }

    /** True for the containment columns. */
    fun isHierarchy(field: String): Boolean = field == HIERARCHY_TO_PARENT || field == HIERARCHY_TO_CHILD

    /** Qualified class of the containment relationship. */
    const val HIERARCHY_CLASS = "FactSheetHierarchy"
}
