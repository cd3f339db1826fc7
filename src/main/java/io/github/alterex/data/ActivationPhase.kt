package io.github.alterex.data

enum class ActivationPhase { QUEUED, SCANNING, READY, ACTIVE, FAILED }
