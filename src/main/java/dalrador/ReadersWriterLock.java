package dalrador;

import java.util.concurrent.locks.ReentrantReadWriteLock;

// P(false): lecture partagée, qu'un thread qui la tient déjà peut reprendre
// même si un écrivain attend; P(true): écriture exclusive; V(): rend ce que
// l'appelant a pris.
class ReadersWriterLock extends ReentrantReadWriteLock {

    public void P(boolean write) throws InterruptedException {
        if (write) {
            writeLock().lock();
        } else {
            readLock().lock();
        }
    }

    public void V() {
        if (isWriteLockedByCurrentThread()) {
            writeLock().unlock();
        } else {
            readLock().unlock();
        }
    }
}
