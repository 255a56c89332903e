/*
 * Connects an expression evaluated on its own thread to a consumer that pulls items, with a
 * Conduit carrying items between the two. A Producer pushes results into a SequencePusher, which
 * writes each item to the conduit, and the Consumer iterator reads them back on the calling
 * thread. A null read marks the end of the sequence. Errors on the producer side are signalled
 * through the conduit.
 */
package com.welromex.stream;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;


public class SequenceExchanger {


    public static class Consumer implements SequenceIterator {

        private Item current = null;
        private int position = 0;
        private Conduit conduit;
        private Producer producer;

        public Consumer(Conduit conduit, Producer producer) {
            this.conduit = conduit;
            this.producer = producer;
        }


        public Item current() {
            return current;
        }


        /**
         * Each copy gets its own conduit and a fresh producer started on a new thread, so the
         * sequence is evaluated again rather than shared.
         */
        public SequenceIterator getAnother() throws XPathException {
            Conduit newConduit = new Conduit();
            Producer newProducer = producer.getAnother(newConduit);
            new Thread(newProducer).start();
            return new Consumer(newConduit, newProducer);
        }


        public int getProperties() {
            return 0;
        }


        public Item next() throws XPathException {
            current = conduit.read();
            // A null from the conduit ends the sequence, and position is then reported as -1.
            if (current == null) {
                position = -1;
            } else {
                position++;
            }
            return current;
        }


        public int position() {
            return position;
        }


        public void close() {
            conduit.close();
        }

    }


    public abstract static class Producer implements Runnable {


        public abstract Producer getAnother(Conduit newConduit);

    }


    public static class EvaluationThread extends Producer {

        Expression expression;
        XPathContext context;
        Conduit conduit;
        PipelineConfiguration pipe;


        public EvaluationThread(Expression exp,
                                PipelineConfiguration pipe,
                                XPathContext context,
                                Conduit conduit) {
            this.expression = exp;
            this.pipe = pipe;
            this.context = context;
            this.conduit = conduit;
        }


        public void run() {
            // Evaluates in a new context whose receiver is the pusher, so results go to the
            // conduit rather than to the caller's receiver.
            context = context.newContext();
            SequencePusher receiver = new SequencePusher(conduit);
            receiver.setPipelineConfiguration(pipe);
            context.setReceiver(receiver);
            try {
                expression.process(context);
                receiver.close();
            } catch (XPathException e) {
                // On failure the error is handed to the conduit, and the receiver is still closed
                // so that conduit.finish runs. Any other Throwable is printed and wrapped first.
                conduit.signalProducerError(e);
                try {
                    receiver.close();
                } catch (XPathException e2) {
                }
            } catch (Throwable t) {
                t.printStackTrace();
                conduit.signalProducerError(new XPathException(t));
                try {
                    receiver.close();
                } catch (XPathException e2) {
                }
            }
        }



        public Producer getAnother(Conduit newConduit) {
            return new EvaluationThread(expression, pipe, context, newConduit);
        }
    }


    public static class SequencePusher extends SequenceWriter {

        Conduit conduit;

        public SequencePusher(Conduit si) {
            this.conduit = si;
        }

        public Conduit getConduit() {
            return conduit;
        }

        /**
         * Checking after each write lets a closed conduit, which Consumer.close requests, abort
         * the producer's evaluation with an XPathException.
         */
        public void write(Item item) throws XPathException {
            conduit.write(item);
            if (conduit.isClosed()) {
                throw new XPathException("Conduit is closed");
            }
        }

        /**
         * Marks the conduit finished before the writer itself is closed.
         */
        public void close() throws XPathException {
            conduit.finish();
            super.close();
        }


    }

}
