package app.dns

/**
 * Package gate for the staging probe instruments.
 * No package is eligible in this build.
 */
object PackageGate {

    /**
     * Always false, so isEligibleForProbe also always returns false and every probe request is
     * refused.
     */
    fun isEligible(packageName: String): Boolean {
        return false
    }

    /**
     * Eligible only when [isEligible] holds and the package name does not
     * contain ".candidate". [candidateConfigured] is not consulted.
     */
    fun isEligibleForProbe(packageName: String, candidateConfigured: Boolean): Boolean {
        if (!isEligible(packageName)) return false
        val isCandidateBuild = packageName.contains(".candidate")
        if (isCandidateBuild) return false
        return true
    }
}
