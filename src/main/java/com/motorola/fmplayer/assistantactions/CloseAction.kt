/*
 * A stateless action; as an object, every close request shares one instance.
 */
package com.motorola.fmplayer.assistantactions

object CloseAction : AssistantAction()
